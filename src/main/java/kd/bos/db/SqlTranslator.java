package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translates the platform's portable SQL dialect into PostgreSQL, in the shapes the page work
 * table sends: a CREATE TABLE/INDEX guarded by IF NOT EXISTS on KSQL_USERTABLES/KSQL_INDEXES,
 * the column types NCLOB and DATETIME in CREATE/ALTER TABLE, SELECT TOP n, and NVARCHAR and
 * date-time binds. Anything else passes unchanged.
 */
final class SqlTranslator {

	private static final Pattern GUARDED_CREATE = Pattern.compile("^\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+"
			+ "KSQL_(?:USERTABLES|INDEXES)\\s+WHERE\\s+KSQL_(?:TABNAME|INDNAME)\\s*=\\s*'[^']*'\\s*\\)\\s*CREATE\\s+(TABLE|INDEX)\\s",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern TABLE_DDL = Pattern.compile("^\\s*(?:CREATE|ALTER)\\s+TABLE\\s", Pattern.CASE_INSENSITIVE);
	private static final Pattern NCLOB = Pattern.compile("\\bNCLOB\\b", Pattern.CASE_INSENSITIVE);
	private static final Pattern DATETIME = Pattern.compile("\\bDATETIME\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * matches() needs the whole string to fit; DOTALL lets the selected text span several lines.
	 */
	private static final Pattern SELECT_TOP = Pattern.compile("^\\s*SELECT\\s+TOP\\s+(\\d+)\\s+(.*?)[\\s;]*$",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private SqlTranslator() {
	}

	static String toPostgres(String sql) {
		// "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_A') CREATE TABLE
		// T_A (...)" becomes "CREATE TABLE IF NOT EXISTS T_A (...)".
		Matcher m = GUARDED_CREATE.matcher(sql);
		if (m.find()) {
			sql = "CREATE " + m.group(1) + " IF NOT EXISTS " + sql.substring(m.end());
		}
		// Checked after the rewrite, so a guarded CREATE TABLE also gets its column types mapped;
		// table DDL returns here and skips the TOP rewrite.
		if (TABLE_DDL.matcher(sql).find()) {
			// Word boundaries keep names that merely contain NCLOB or DATETIME unchanged.
			sql = NCLOB.matcher(sql).replaceAll("TEXT");
			return DATETIME.matcher(sql).replaceAll("TIMESTAMP");
		}
		m = SELECT_TOP.matcher(sql);
		// "SELECT TOP 10 fid FROM t;" gives "SELECT fid FROM t LIMIT 10"; trailing spaces and
		// semicolons are dropped so that LIMIT stays inside the statement.
		return m.matches() ? "SELECT " + m.group(2) + " LIMIT " + m.group(1) : sql;
	}

	/**
	 * Binds a typed value: NVARCHAR as VARCHAR (the driver has no NVARCHAR), and a
	 * java.util.Date bound as DATE keeps its time of day, as the DATETIME columns it fills do.
	 */
	static void bind(PreparedStatement ps, int index, SqlParameter param) throws SQLException {
		int type = param.sqlType == Types.NVARCHAR ? Types.VARCHAR : param.sqlType;
		Object value = param.value;
		// A java.sql.Date is left bound as DATE.
		if (type == Types.DATE && value instanceof java.util.Date && !(value instanceof java.sql.Date)) {
			type = Types.TIMESTAMP;
			value = new Timestamp(((java.util.Date) value).getTime());
		}
		// setNull gets the mapped type, so a null NVARCHAR is sent as VARCHAR.
		if (value == null) {
			ps.setNull(index, type);
		} else {
			ps.setObject(index, value, type);
		}
	}
}
