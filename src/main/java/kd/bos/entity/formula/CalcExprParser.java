package kd.bos.entity.formula;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Parses and evaluates a condition formula on the row an ExpressionParameter is bound to, as
 * FilterBuilder writes it and entry must-input rules hold it: field paths (qty, material.number),
 * literals ('text' with '' for a quote, numbers, true, false, null), the compares =, <>, !=, >,
 * >=, <, <= and in (list), joined by and / or (and binds tighter) with parentheses; a lone field
 * or literal is a condition by its own Boolean value. A referenced object compares by its key, a
 * multi-language text by its current locale's text; two values compare as numbers when both
 * read as numbers, as dates when one is a date (a text read as yyyy-MM-dd[ HH:mm:ss]), else as
 * texts. Only = and <> hold on a null: null equals null alone.
 */
public final class CalcExprParser {

	/**
	 * The alternatives are: quoted text with '' for a quote, an unsigned number, a name or dotted
	 * path, and the two-character compares before the one-character ones, so <> is not read as <
	 * and >. A minus is a token of its own.
	 */
	private static final Pattern TOKEN = Pattern.compile(
			"\\s*('(?:[^']|'')*'|\\d+(?:\\.\\d+)?|[\\p{L}_][\\p{L}\\p{N}_.]*|<>|!=|>=|<=|[=<>(),-])");
	/**
	 * in is not listed here because compare handles it before this check.
	 */
	private static final Set<String> COMPARES = Set.of("=", "<>", "!=", ">", ">=", "<", "<=");

	private final List<String> tokens = new ArrayList<>();
	private int pos;

	private CalcExprParser(String text) {
		Matcher m = TOKEN.matcher(text);
		int end = 0;
		// Each match must start where the last one ended, so a character no token matches stops
		// tokenizing instead of being skipped.
		while (m.find(end) && m.start() == end) {
			tokens.add(m.group(1));
			end = m.end();
		}
		// Any text left other than whitespace is an error, for example an unclosed quote or a #.
		if (!text.substring(end).isBlank()) {
			throw new IllegalArgumentException("Unexpected text at " + end + ": " + text.substring(end).trim());
		}
	}

	/**
	 * The formula as a function of the row's values; blank text gives null.
	 *
	 * @throws IllegalArgumentException when the text is not a formula
	 */
	static Function<RowDataModel, Object> parse(String text) {
		if (text == null || text.isBlank()) {
			return null;
		}
		CalcExprParser parser = new CalcExprParser(text);
		Function<RowDataModel, Object> root = parser.or();
		// The grammar stops at a token it cannot use, such as the ) in a = 1 ), so any token left
		// over is an error.
		if (parser.pos < parser.tokens.size()) {
			throw new IllegalArgumentException("Unexpected " + parser.tokens.get(parser.pos));
		}
		return root;
	}

	/**
	 * The formula's value on the parameter's active row: Boolean for a condition, null for a
	 * blank or unparsable formula.
	 */
	public static Object getExpressionValue(ExpressionParameter parameter) {
		Function<RowDataModel, Object> root = parameter.getBOSExpression().getRoot();
		return root == null ? null : root.apply(parameter.getRowDataModel());
	}

	private Function<RowDataModel, Object> or() {
		Function<RowDataModel, Object> left = and();
		while (accept("or")) {
			Function<RowDataModel, Object> l = left, r = and();
			// Only a Boolean true counts as true, and null, false or any other value counts as
			// false. r is evaluated only when l is not true.
			left = row -> Boolean.TRUE.equals(l.apply(row)) || Boolean.TRUE.equals(r.apply(row));
		}
		return left;
	}

	private Function<RowDataModel, Object> and() {
		Function<RowDataModel, Object> left = compare();
		while (accept("and")) {
			Function<RowDataModel, Object> l = left, r = compare();
			// Same rule as or; r is evaluated only when l is true.
			left = row -> Boolean.TRUE.equals(l.apply(row)) && Boolean.TRUE.equals(r.apply(row));
		}
		return left;
	}

	private Function<RowDataModel, Object> compare() {
		// A parenthesis here only groups, so ( a ) = 1 fails with the = left over.
		if (accept("(")) {
			Function<RowDataModel, Object> inner = or();
			expect(")");
			return inner;
		}
		Function<RowDataModel, Object> left = operand();
		if (accept("in")) {
			expect("(");
			List<Function<RowDataModel, Object>> items = new ArrayList<>();
			do {
				items.add(operand());
			} while (accept(","));
			expect(")");
			return row -> {
				Object v = left.apply(row);
				// in tests = against each item. So null in (null) is true, and 1 in ('1.0') is
				// true because both sides read as numbers.
				return items.stream().anyMatch(item -> test("=", v, item.apply(row)));
			};
		}
		// When no compare follows, the operand stands alone and its own value is the result.
		if (pos >= tokens.size() || !COMPARES.contains(tokens.get(pos))) {
			return left;
		}
		String op = tokens.get(pos++);
		Function<RowDataModel, Object> right = operand();
		return row -> test(op, left.apply(row), right.apply(row));
	}

	private Function<RowDataModel, Object> operand() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Unexpected end");
		}
		String t = tokens.get(pos++);
		// A minus counts only when a number follows it; -x or a lone minus fails as unexpected.
		boolean negative = "-".equals(t) && pos < tokens.size() && Character.isDigit(tokens.get(pos).charAt(0));
		if (negative) {
			t = tokens.get(pos++);
		}
		if (Character.isDigit(t.charAt(0))) {
			BigDecimal number = negative ? new BigDecimal(t).negate() : new BigDecimal(t);
			return row -> number;
		}
		if (t.startsWith("'")) {
			// Strips the outer quotes and undoes the doubling, so 'O''Neil' gives O'Neil.
			String text = t.substring(1, t.length() - 1).replace("''", "'");
			return row -> text;
		}
		if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_') {
			throw new IllegalArgumentException("Unexpected " + t);
		}
		// Keywords match in any case, so a field named true, false or null cannot be read.
		switch (t.toLowerCase()) {
		case "true":
			return row -> Boolean.TRUE;
		case "false":
			return row -> Boolean.FALSE;
		case "null":
			return row -> null;
		default:
			String field = t;
			return row -> {
				OutValue<Object> out = new OutValue<>();
				// A path that does not resolve gives null rather than an error, so it equals only
				// null.
				return row.tryGetValue(field, out) ? out.get() : null;
			};
		}
	}

	private boolean accept(String token) {
		// The keywords and, or and in are matched in any case.
		if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw new IllegalArgumentException("Expected " + token);
		}
	}

	private static boolean test(String op, Object a, Object b) {
		a = value(a);
		b = value(b);
		if (a == null || b == null) {
			// With a null on either side, = holds only when both are null and <> or != only when
			// exactly one is; every ordering compare is false.
			return "=".equals(op) ? a == b : ("<>".equals(op) || "!=".equals(op)) && a != b;
		}
		int c = compareValues(a, b);
		switch (op) {
		case "=":
			return c == 0;
		case ">":
			return c > 0;
		case ">=":
			return c >= 0;
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		default:
			// Only <> and != reach this point, since COMPARES admits no other operator.
			return c != 0;
		}
	}

	private static Object value(Object v) {
		if (v instanceof DynamicObject) {
			// A referenced object stands for its primary key, which is unwrapped in turn, so a
			// numeric key compares as a number.
			return value(((DynamicObject) v).getPkValue());
		}
		if (v instanceof ILocaleString) {
			return ((ILocaleString) v).getLocaleValue();
		}
		// Every Number becomes a BigDecimal, so Integer 1 and Double 1.0 compare equal.
		return v instanceof Number ? new BigDecimal(v.toString()) : v;
	}

	private static int compareValues(Object a, Object b) {
		// Dates come first. Against a date, a number is read as epoch milliseconds and a text is
		// parsed; if either fails, the compare falls through to numbers and then text.
		if (a instanceof Date || b instanceof Date) {
			Date x = date(a), y = date(b);
			if (x != null && y != null) {
				return x.compareTo(y);
			}
		}
		BigDecimal x = number(a), y = number(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		// The last resort is a case-sensitive text compare, so true and 'true' are equal.
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal number(Object v) {
		try {
			// Text is trimmed, so ' 12 ' reads as 12, but only when the other side is numeric too.
			return v instanceof BigDecimal ? (BigDecimal) v : v instanceof String ? new BigDecimal(((String) v).trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Date date(Object v) {
		if (v instanceof Date || v instanceof BigDecimal) {
			// A number is read as epoch milliseconds, and any fraction is dropped.
			return v instanceof Date ? (Date) v : new Date(((BigDecimal) v).longValue());
		}
		// The longer format is tried first. parse reads only a prefix, so the short format would
		// silently drop a time.
		for (String format : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" }) {
			try {
				// A new formatter is made on every call because SimpleDateFormat is not
				// thread-safe. It uses the default time zone.
				return new SimpleDateFormat(format).parse(v.toString());
			} catch (ParseException e) {
				// the next format
			}
		}
		return null;
	}
}
