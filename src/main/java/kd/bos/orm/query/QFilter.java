package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * An ORM query filter: a property compared with a value, joined in place with further filters by
 * and/or. Its SQL form names each property's column through a mapping and binds every value as a
 * parameter, a java.util.Date as a JDBC timestamp.
 */
public class QFilter {

	/**
	 * Only these compare texts go into the SQL as they are; any other compare except "in" is
	 * rejected before any SQL is built.
	 */
	private static final Set<String> BINARY_COMPARES = Set.of("=", "<>", "!=", ">", ">=", "<", "<=");

	private final String property;
	private final String compare;
	private final Object value;
	/**
	 * nestOps and nests are parallel lists: nestOps entry i joins nests entry i to what comes
	 * before it.
	 */
	private final List<String> nestOps = new ArrayList<>();
	private final List<QFilter> nests = new ArrayList<>();

	/**
	 * @param compare "=", "<>", "!=", ">", ">=", "<", "<=" or "in" (the value an array, a collection or one value)
	 */
	public QFilter(String property, String compare, Object value) {
		this.property = property;
		this.compare = compare;
		this.value = value;
	}

	/** Joins the filter with AND to this one, in place, and returns this one. */
	public QFilter and(QFilter filter) {
		// This filter is changed in place, so a filter already joined elsewhere changes there too.
		return nest("AND", filter);
	}

	/** Joins the filter with OR to this one, in place, and returns this one. */
	public QFilter or(QFilter filter) {
		return nest("OR", filter);
	}

	private QFilter nest(String op, QFilter filter) {
		nestOps.add(op);
		nests.add(filter);
		return this;
	}

	/**
	 * The WHERE text of this filter, joins taken from left to right, with a ? for each value.
	 *
	 * @param columnOf gives the column expression of a property name
	 * @param params receives the values, in the order of their placeholders
	 */
	public String toSql(Function<String, String> columnOf, List<Object> params) {
		StringBuilder sql = new StringBuilder(compareSql(columnOf, params));
		for (int i = 0; i < nests.size(); i++) {
			String op = nestOps.get(i);
			// When the join changes, everything built so far is wrapped first. So a.and(b).or(c)
			// gives "(a AND b) OR c", read left to right rather than by SQL precedence.
			if (i > 0 && !op.equals(nestOps.get(i - 1))) {
				sql.insert(0, '(').append(')');
			}
			QFilter nest = nests.get(i);
			// The nested filter adds its values after this level's, in text order. The '('
			// inserted above adds no value, so placeholders and params stay in step.
			String nestSql = nest.toSql(columnOf, params);
			// A nested filter with joins of its own is wrapped so its joins do not mix with this
			// level's.
			sql.append(' ').append(op).append(' ').append(nest.nests.isEmpty() ? nestSql : "(" + nestSql + ")");
		}
		return sql.toString();
	}

	private String compareSql(Function<String, String> columnOf, List<Object> params) {
		String column = columnOf.apply(property);
		if ("in".equalsIgnoreCase(compare)) {
			// A collection is copied and an array wrapped. Any other value, null too, is one
			// value, so null gives "IN (?)" with one null parameter.
			List<?> values = value instanceof Collection ? new ArrayList<>((Collection<?>) value)
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
			if (values.isEmpty()) {
				// "IN ()" is not valid SQL. "1 = 0" matches no row and binds nothing.
				return "1 = 0";
			}
			values.forEach(v -> params.add(bindable(v)));
			return column + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
		}
		if (!BINARY_COMPARES.contains(compare)) {
			throw new IllegalArgumentException("Unsupported compare: " + compare);
		}
		params.add(bindable(value));
		return column + " " + compare + " ?";
	}

	/** A java.util.Date is bound as a JDBC timestamp; other values as they are. */
	private static Object bindable(Object value) {
		// The java.sql subtypes are left as they are. Only a plain java.util.Date becomes a
		// Timestamp with the same milliseconds.
		return value instanceof java.util.Date && !(value instanceof java.sql.Timestamp || value instanceof java.sql.Date
				|| value instanceof java.sql.Time) ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value;
	}
}
