package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterCondition.SimpleFilterRow;
import kd.bos.entity.formula.MemberVarParser;
import kd.bos.orm.query.QFilter;

/**
 * Turns a grid filter into a formula over a row (for rows in memory, see CalcExprParser) and
 * into a QFilter on the main entity (for rows in the database). The formula joins "field compare
 * value" terms with " and "; text values are quoted with ', dates written yyyy-MM-dd HH:mm:ss,
 * an "in" value is a list in parentheses. The QFilter names an entry field entry.field and a
 * sub-entry field entry.subentry.field.
 */
public class FilterBuilder {

	private final MainEntityType entityType;
	private final FilterCondition condition;
	private QFilter qFilter;

	public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
		this.entityType = entityType;
		this.condition = condition;
	}

	public String[] buildFilterScript() {
		List<String> terms = new ArrayList<>();
		for (SimpleFilterRow row : rows()) {
			terms.add(row.getFieldName() + " " + row.getCompareType() + " " + literal(row.getValue()));
		}
		// Always exactly one string, and with no rows it is the empty string.
		return new String[] { String.join(" and ", terms) };
	}

	public void buildFilter() {
		// Reset so a second build does not add onto the first; with no rows the filter stays null.
		qFilter = null;
		for (SimpleFilterRow row : rows()) {
			QFilter f = new QFilter(fullName(row.getFieldName()), row.getCompareType(), row.getValue());
			// The first row starts the chain, and each later row is and-ed onto it.
			qFilter = qFilter == null ? f : qFilter.and(f);
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	private List<SimpleFilterRow> rows() {
		// No condition means no rows, which gives an empty script and a null filter.
		return condition == null ? new ArrayList<>() : condition.getFilterRows();
	}

	/** The path from the main entity; a name that does not resolve stays as given. */
	private String fullName(String fieldName) {
		List<DynamicProperty> props = MemberVarParser.findPropertys(entityType, fieldName, true);
		if (props.isEmpty()) {
			return fieldName;
		}
		// Only the owner of the first name in the path decides the prefix, so an entry field
		// material.name becomes entry.material.name.
		IDataEntityType owner = props.get(0).getParent();
		// A sub-entry field gets entry.subentry., an entry field gets entry., and a header field
		// keeps no prefix.
		String prefix = owner instanceof SubEntryType ? owner.getParent().getName() + "." + owner.getName() + "."
				: owner instanceof EntryType ? owner.getName() + "." : "";
		return prefix + fieldName;
	}

	private static String literal(Object value) {
		if (value instanceof Collection || value instanceof Object[]) {
			List<String> items = new ArrayList<>();
			// Nested lists recurse, so each item is quoted or written by its own type.
			for (Object v : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
				items.add(literal(v));
			}
			return "(" + String.join(", ", items) + ")";
		}
		if (value instanceof Number) {
			// Going through BigDecimal writes 1.0E7 as 10000000 rather than in exponent form. A
			// NaN or infinite double throws NumberFormatException here.
			return new BigDecimal(value.toString()).toPlainString();
		}
		// Null and booleans stay unquoted so the parser reads them as null, true and false.
		if (value == null || value instanceof Boolean) {
			return String.valueOf(value);
		}
		String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value.toString();
		// A quote inside the text is doubled, so O'Neil becomes 'O''Neil'.
		return "'" + text.replace("'", "''") + "'";
	}
}
