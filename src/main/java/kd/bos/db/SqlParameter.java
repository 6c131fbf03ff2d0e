package kd.bos.db;

/**
 * A bound value with its java.sql.Types type. The name is a label only: binding is positional.
 */
public class SqlParameter {

	final String name;
	/**
	 * A java.sql.Types constant; NVARCHAR and DATE are remapped when bound, see
	 * SqlTranslator.bind.
	 */
	final int sqlType;
	final Object value;

	public SqlParameter(String name, int sqlType, Object value) {
		this.name = name;
		this.sqlType = sqlType;
		this.value = value;
	}
}
