package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

/**
 * Turns a grid filter into a formula over a row (for rows in memory) and into a QFilter (for
 * rows in the database). The formula joins "field compare value" terms with " and "; text values
 * are quoted with ', an "in" value is a list in parentheses.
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
		return new String[] { String.join(" and ", terms) };
	}

	public void buildFilter() {
		qFilter = null;
		for (SimpleFilterRow row : rows()) {
			QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
			qFilter = qFilter == null ? f : qFilter.and(f);
		}
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	private List<SimpleFilterRow> rows() {
		return condition == null ? new ArrayList<>() : condition.getFilterRows();
	}

	private static String literal(Object value) {
		if (value instanceof Collection || value instanceof Object[]) {
			List<String> items = new ArrayList<>();
			for (Object v : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
				items.add(literal(v));
			}
			return "(" + String.join(", ", items) + ")";
		}
		if (value == null || value instanceof Number || value instanceof Boolean) {
			return String.valueOf(value);
		}
		return "'" + value.toString().replace("'", "''") + "'";
	}
}
