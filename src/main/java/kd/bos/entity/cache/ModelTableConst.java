/*
 * Holds the table names, column names and SQL templates for a database table that caches a page's
 * model data. Each page id and entry key owns one root row, inserted and read by page id and entry
 * key, plus entry rows keyed by entry id. Entry rows carry a display sequence, a filter sequence,
 * sort keys and CHAR(1) change, new, delete, load and batch flags. Each template is first run
 * through String.format to fill its %s parts, such as the table name, and the result is then bound
 * through its ? parameters. A caller picks one of the two table names and one of the two key
 * column types.
 */
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * A holder for static constants only; it is package-private and has a private constructor, so it
 * is never instantiated.
 */
class ModelTableConst {
	
	/**
	 * Table names go into the %s slots of the DDL and DML templates below; the two tables differ
	 * only in name and in the key column type chosen when they are created.
	 */
	public static final String TABLE_NAME_LPK = "t_bos_modeldata";
	public static final String TABLE_NAME_SPK = "t_bos_modeldata_spk";
	/**
	 * Index stems go into idx_%s_xxx, so formatting SQL_CREATE_IDX_SEQ with INDEX_NAME_LPK names
	 * the index idx_bos_modeldata_seq.
	 */
	public static final String INDEX_NAME_LPK="bos_modeldata";
	public static final String INDEX_NAME_SPK="bos_modeldata_spk";
	
	/**
	 * Only SQL_SEL_ENTRY_CHANGED builds its text from these names; every other template spells the
	 * columns literally, so renaming a column means editing both places.
	 */
	public static final String PAGEID = "fpageid";
	public static final String ENTITYNUMBER = "fentitynumber";
	public static final String ENTRYKEY = "fentrykey";
	public static final String BILLID = "fbillid";
	public static final String ENTRYID = "fentryid";
	/**
	 * fseq_old keeps a row's earlier sequence, while fseq is the one the shift and paging
	 * templates rewrite and read.
	 */
	public static final String SEQ_OLD = "fseq_old";
	public static final String SEQ = "fseq";
	public static final String DATA = "fdata";
	public static final String DIRTYFLAG = "fdirtyflag";
	public static final String ISCHANGED = "fischanged";
	public static final String ISNEW = "fisnew";
	public static final String ISDEL = "fisdel";
	public static final String ISLOAD = "fisload";
	public static final String ISBATCH1 = "fisbatch1";
	public static final String ISFILTER = "fisfilter";
	/**
	 * ffilterseq orders rows inside a filtered view, separately from fseq, and has its own shift,
	 * reset and paging templates.
	 */
	public static final String FILTER_SEQ = "ffilterseq";
	/**
	 * forder1 to forder3 are written only by SQL_UPDATE_FILTER_ROW_ORDER1 to ORDER3, one more
	 * column per variant.
	 */
	public static final String ORDER1 = "forder1";
	public static final String ORDER2 = "forder2";
	public static final String ORDER3 = "forder3";
	public static final String ORDER = "forder";
	public static final String CREATETIME = "fcreatetime";
	
	/**
	 * These two definitions fill the third and fourth %s of CREATE_TABLE_SQL, giving fbillid and
	 * fentryid either a string or a BIGINT type.
	 */
	public static final String STR_PK_DEFINE = "varchar(100)    DEFAULT(' ') not null";
	public static final String LNG_PK_DEFINE = "BIGINT          DEFAULT(0) not null";
	
	/**
	 * Needs four arguments in order: table name for the existence check, table name for the
	 * CREATE, then the fbillid and fentryid types, for example (TABLE_NAME_LPK, TABLE_NAME_LPK,
	 * LNG_PK_DEFINE, LNG_PK_DEFINE); the KSQL_USERTABLES guard makes a repeat run do nothing.
	 */
	public static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') "
			+ "create table %s ("
			+ " fpageid           varchar(100)    DEFAULT(' ') not null,"
			+ " fentitynumber     varchar(100)    DEFAULT(' ') not null,"/*实体编码*/
			+ " fentrykey         varchar(100)    DEFAULT(' ') not null,"/*存储单元*/
			+ " fbillid           %s,"/*单据id*/
			+ " fentryid          %s,"/*分录id*/
			+ " fseq_old          INT             DEFAULT(0)  not null,"/*原序号*/
			+ " fseq              INT             DEFAULT(0)  not null,"/*序号*/
			+ " fdata             NCLOB                       null,"/*数据*/
			+ " fdirtyflag        varchar(500)    DEFAULT(' ') null,"/*脏字段*/
			+ " fischanged        CHAR(1)         DEFAULT('0') not null,"/*是否有更新*/
			+ " fisnew            CHAR(1)         DEFAULT('0') not null,"/*是否新建*/
			+ " fisdel            CHAR(1)         DEFAULT('0') not null,"/*是否删除*/
			+ " fisload           CHAR(1)         DEFAULT('0') not null,"/*是否初始化过内存*/
			+ " fisbatch1         CHAR(1)         DEFAULT('0') not null,"/*是否在前端批量加行过*/
			+ " fisfilter         CHAR(1)         DEFAULT('0') not null,"/*是否可以被过滤*/
			+ " ffilterseq        INT             DEFAULT(0)   not null,"/*过滤后序号*/
			+ " forder1           varchar(100)    DEFAULT(' ') null,"/*排序字段1*/
			+ " forder2           varchar(100)    DEFAULT(' ') null,"/*排序字段2*/
			+ " forder3           varchar(100)    DEFAULT(' ') null,"/*排序字段3*/
			+ " fcreatetime       DATETIME                    null) ";
	
	/**
	 * Keyed by column name, with billid and entryid split into _str and _int variants so the
	 * column type can match the key type of the table being altered. The ffilterseq and forder1 to
	 * forder3 columns have no entry here, so a table missing them is not patched from this map.
	 */
	public static final Map<String,String> TABLE_FIELDS_ADD_SQL = new HashMap<String, String>();
	static{
		// Each value takes only the table name as its single %s.
		TABLE_FIELDS_ADD_SQL.put("fpageid",
			"ALTER TABLE %s ADD fpageid           varchar(100)    DEFAULT(' ') not null;");
		TABLE_FIELDS_ADD_SQL.put("fentitynumber",
			"ALTER TABLE %s ADD fentitynumber     varchar(100)    DEFAULT(' ') not null;");
		TABLE_FIELDS_ADD_SQL.put("fentrykey",
			"ALTER TABLE %s ADD fentrykey         varchar(100)    DEFAULT(' ') not null;");
		// The _str and _int keys let a caller pick the fbillid and fentryid type that matches the
		// table's existing key type.
		TABLE_FIELDS_ADD_SQL.put("fbillid_str",
			"ALTER TABLE %s ADD fbillid         varchar(100)    DEFAULT(' ')");
		TABLE_FIELDS_ADD_SQL.put("fbillid_int",
			"ALTER TABLE %s ADD fbillid         BIGINT          DEFAULT(0)");
		TABLE_FIELDS_ADD_SQL.put("fentryid_str",
			"ALTER TABLE %s ADD fentryid        varchar(100)    DEFAULT(' ')");
		TABLE_FIELDS_ADD_SQL.put("fentryid_int",
			"ALTER TABLE %s ADD fentryid        BIGINT          DEFAULT(0)");
		TABLE_FIELDS_ADD_SQL.put("fseq_old",
			"ALTER TABLE %s ADD fseq_old          INT             DEFAULT(0)  not null");
		TABLE_FIELDS_ADD_SQL.put("fseq",
			"ALTER TABLE %s ADD fseq              INT             DEFAULT(0)  not null");
		TABLE_FIELDS_ADD_SQL.put("fdata",
			"ALTER TABLE %s ADD fdata             NCLOB                       null");
		TABLE_FIELDS_ADD_SQL.put("fdirtyflag",
			"ALTER TABLE %s ADD fdirtyflag        varchar(500)    DEFAULT(' ') null");
		TABLE_FIELDS_ADD_SQL.put("fischanged",
			"ALTER TABLE %s ADD fischanged        CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put("fisnew",
			"ALTER TABLE %s ADD fisnew            CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put("fisdel",
				"ALTER TABLE %s ADD fisdel            CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put("fisload",
				"ALTER TABLE %s ADD fisload           CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put("fisbatch1",
			"ALTER TABLE %s ADD fisbatch1         CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put("fisfilter",
			"ALTER TABLE %s ADD fisfilter         CHAR(1)         DEFAULT('0') not null");
		TABLE_FIELDS_ADD_SQL.put("fcreatetime",
			"ALTER TABLE %s ADD fcreatetime       DATETIME                    null");
	}
	
	/*……创建索引……*/
	
	public static final String SQL_CREATE_IDX_PAGEID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_pg') "
			+ " create index idx_%s_pg on %s (fpageid ASC)";
	
	/**
	 * Each index template takes three arguments: the index stem twice, once for the KSQL_INDEXES
	 * check and once for the CREATE, then the table name. The guard makes rerunning harmless.
	 */
	public static final String SQL_CREATE_IDX_ENTRYKEY = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_ekey') "
			+ " create index idx_%s_ekey on %s (fentrykey ASC)";
	
	/**
	 * The entry id index serves lookups that match on fentryid, such as SQL_CHECK_ENTRY_ROW_DEL.
	 */
	public static final String SQL_CREATE_IDX_ENTRYID = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_eid') "
			+ " create index idx_%s_eid on %s(fentryid ASC)";
	
	/**
	 * The fseq index serves the range shifts and page reads below, which filter on fseq bounds.
	 */
	public static final String SQL_CREATE_IDX_SEQ = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_seq') "
			+ " create index idx_%s_seq on %s (fseq ASC)";
	
	/**
	 * The ffilterseq index serves the filtered page reads and the filter sequence shifts.
	 */
	public static final String SQL_CREATE_IDX_FILTERSEQ = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_flt') "
			+ " create index idx_%s_flt on %s (ffilterseq ASC)";
	
	/**
	 * The column order fentryid, fentrykey, fpageid matches the WHERE clauses of
	 * SQL_UPDATE_FILTER_ROW_ORDER0 to ORDER3 and SQL_UPDATE_FILTER_SEQ.
	 */
	public static final String SQL_CREATE_IDX_UN = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES "
			+ " WHERE KSQL_INDNAME = 'idx_%s_un') "
			+ " create index idx_%s_un on %s (fentryid ASC, fentrykey ASC, fpageid ASC)";
	
	/*……创建索引……*/
	
	
	/*……基本操作……*/
	
	public static final String SQL_CLEAR = 
			" DELETE FROM %S WHERE fpageid = ? ";
	
	/**
	 * In Java's String.format, %S upper-cases its argument, so the table name here and in
	 * SQL_CLEAR becomes T_BOS_MODELDATA. The bound is strict, so rows created exactly at the given
	 * time stay.
	 */
	public static final String SQL_CLEAR_EXPIRE = 
			" DELETE FROM %S WHERE fcreatetime < ? ";
	
	/**
	 * The root row gets no fentryid or sequence and holds the whole fdata. SQL_UPDATE_ROOT and
	 * SQL_SEL_ROOT find it again by page id and entry key.
	 */
	public static final String SQL_INSERT_ROOT =
			"INSERT INTO %s "
					+ " (fpageid, fentitynumber, fentrykey, fbillid, fdata, "
					+ " fcreatetime) "
					+ " VALUES (?,?,?,?,?, ?)";
	
	public static final String SQL_UPDATE_ROOT =
			"UPDATE %s SET fdata = ?"
					+ " WHERE fpageid = ? and fentrykey = ? ";
	
	/**
	 * Takes ten arguments: target table; page id, entity number and entry key, which are quoted as
	 * literals; bill id, entry id, old seq and seq, which are unquoted so they can name source
	 * columns or numbers; then source table and the column matched against ?. fdata is not copied,
	 * and the flags take their '0' defaults.
	 */
	public static final String SQL_COPY_ENTRY =
			"INSERT INTO %s "
					+ " (fpageid, fentitynumber, fentrykey, fbillid, fentryid, fseq_old, fseq, fcreatetime) SELECT "
					+ "'%s' as fpageid, "
					+ " '%s' as fentitynumber, "
					+ " '%s' as fentrykey, "
					+ " %s as fbillid, "
					+ " %s as fentryid, "
					+ " %s as fseq_old, "
					+ " %s as fseq, "
					+ " NOW() as fcreatetime "
					+ " from %s where %s = ? ";
	
	/**
	 * Sixteen placeholders bind in the order of the column list, grouped five, five, five, one.
	 */
	public static final String SQL_INSERT_ENTRY_DATA =
			"INSERT INTO %s "
					+ " (fpageid, fentitynumber, fentrykey, fbillid, fentryid, "
					+ " fseq_old, fseq, fdata, fdirtyflag, fischanged, "
					+ " fisnew, fisload, fisbatch1, fisfilter, ffilterseq, "
					+ " fcreatetime) "
					+ " VALUES (?,?,?,?,?, "
					+ " ?,?,?,?,?, "
					+ " ?,?,?,?,?, ?)";
	
	/**
	 * Binds seq, data, dirty flag, changed and load, then fisnew, then page id, entry key and
	 * entry id; the INIT variant below differs only in writing fisbatch1 as the sixth value.
	 */
	public static final String SQL_UPDATE_ENTRY_DATA =
			"UPDATE %s "
					+ " SET fseq =?, fdata = ?, fdirtyflag = ?, "
					+ "fischanged = ?, fisload = ?, fisnew = ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?";

	public static final String SQL_UPDATE_ENTRY_DATA_INIT =
			"UPDATE %s "
					+ " SET fseq =?, fdata = ?, fdirtyflag = ?, "
					+ "fischanged = ?, fisload = ?, fisbatch1 = ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?";
	
	/**
	 * Opens a gap for inserted rows. Binding (2, page, key, 5) moves rows 5, 6, 7 to 7, 8, 9 and
	 * leaves 5 and 6 free. There is no fisdel filter, so soft-deleted rows shift too.
	 */
	public static final String SQL_UPDATE_SEQ_ADDROWS =
			"UPDATE %s "
					+ " SET fseq = fseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? ";
	
	/**
	 * The bound is inclusive. After rows 3 and 4 are removed, binding (2, page, key, 5) moves 5
	 * and 6 down to 3 and 4; binding 3 as the bound would also lower any row still at 3 or 4.
	 */
	public static final String SQL_UPDATE_SEQ_DELROWS =
			"UPDATE %s "
					+ " SET fseq = fseq - ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ?";
	
	/**
	 * Both bounds are inclusive, unlike the half-open ranges of SQL_UPDATE_ISDEL_BY_SEQS and the
	 * page reads.
	 */
	public static final String SQL_UPDATE_SEQ_RANGE =
			"UPDATE %s "
					+ " SET fseq = fseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?";
	
	/**
	 * With range 3 to 5 and offset 8 (low plus high), rows 3, 4, 5 become 5, 4, 3, reversing the
	 * block in place. Other offsets land the reversed block elsewhere.
	 */
	public static final String SQL_UPDATE_SEQ_TEMP =
			//序号取反后加偏移量
			"UPDATE %s "
					+ " SET fseq = (fseq * -1) + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?";
	
	/**
	 * Same shift as SQL_UPDATE_SEQ_ADDROWS, applied to ffilterseq instead of fseq.
	 */
	public static final String SQL_UPDATE_FILTERSEQ_ADDROWS =
			"UPDATE %s "
					+ " SET ffilterseq = ffilterseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? ";
	
	public static final String SQL_UPDATE_SEQ_BY_ENTRYID =
			"UPDATE %s SET fseq = ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?";
	
	/**
	 * Deletion here is soft: rows stay and only fisdel changes. Reads that bind fisdel can then
	 * skip or include them.
	 */
	public static final String SQL_UPDATE_ISDEL_BY_ENTRYID =
			"UPDATE %s SET fisdel = ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?";
	
	/**
	 * The upper bound is exclusive: binding 3 and 6 flags rows 3, 4 and 5.
	 */
	public static final String SQL_UPDATE_ISDEL_BY_SEQS =
			"UPDATE %s SET fisdel = ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq < ?";
	
	public static final String SQL_UPDATE_ISDEL_ALL =
			"UPDATE %s SET fisdel = ? "
					+ " WHERE fpageid = ? and fentrykey = ? ";
	
	/**
	 * Unlike the fisdel updates, this removes every row matching the page id and entry key.
	 */
	public static final String SQL_DEL_ENTRY_ALL =
			"DELETE FROM %s where fpageid = ? and fentrykey = ? ";
	
	public static final String SQL_SEL_ROOT =
			"SELECT fdata "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? ";
	
	/**
	 * Counts every row with the given fisdel value regardless of sequence.
	 */
	public static final String SQL_SELECT_ENTRY_COUNT =
			"SELECT count(*) FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? ";
	
	/**
	 * TOP 1 with descending order returns the largest fseq, or no row at all when nothing matches,
	 * so an empty entry does not yield 0.
	 */
	public static final String SQL_SELECT_MAX_SEQ =
			"SELECT TOP 1 fseq FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
					+ " ORDER BY fseq desc";
	
	/**
	 * Limits the maximum to rows whose fisbatch1 equals the bound value.
	 */
	public static final String SQL_SELECT_BATCH1_MAX_SEQ =
			"SELECT TOP 1 fseq FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisbatch1 = ? "
					+ " ORDER BY fseq desc";
	
	/**
	 * A row is returned if any one of the four flags equals its bound value, in fseq order.
	 */
	public static final String SQL_SEL_ENTRY_ALL =
			"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and (fisbatch1 = ? or fischanged = ? or fisnew = ? or fisdel = ?) "
					+ " ORDER BY fseq asc";
	
	/**
	 * Returns rows matching both the fisdel and the fischanged values.
	 */
	public static final String SQL_SEL_ENTRY_CHANGED =
			"SELECT " + ModelTableConst.ENTRYID + ", " + ModelTableConst.SEQ + ", " + ModelTableConst.DATA + ", " + ModelTableConst.ISBATCH1 + ", " + ModelTableConst.ISCHANGED + ", " + ModelTableConst.ISNEW + ", " + ModelTableConst.ISDEL
					+ "  FROM %s "
					+ " WHERE " + ModelTableConst.PAGEID + " = ? and " + ModelTableConst.ENTRYKEY + " = ? and " + ModelTableConst.ISDEL + " = ? and " + ModelTableConst.ISCHANGED + " = ? "
					+ " ORDER BY " + ModelTableConst.SEQ + " asc";
	
	/**
	 * Half-open page on fseq: binding 40 and 60 returns sequences 40 to 59, at most 20 rows.
	 */
	public static final String SQL_SEL_ROWS_BY_PAGE =
			"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
					+ "  FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq < ? and fisdel = ? "
					+ " ORDER BY fseq asc";
	
	/**
	 * Same paging on ffilterseq, so pages follow filtered order rather than display order.
	 */
	public static final String SQL_SEL_FILTER_ROWS_BY_PAGE =
			"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
					+ "  FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? and ffilterseq < ? and fisdel = ? "
					+ " ORDER BY ffilterseq asc";
	
	/**
	 * Same page window as SQL_SEL_FILTER_ROWS_BY_PAGE, but returns only fseq.
	 */
	public static final String SQL_SEL_FILTER_ENTRYROWKEYS =
			"SELECT fseq "
					+ "  FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? and ffilterseq < ? and fisdel = ? "
					+ " ORDER BY ffilterseq asc";
	
	/**
	 * Ordering by fentryid gives a fixed row order when several rows share one fseq, which
	 * SQL_CHECK_SEQ_DUP looks for.
	 */
	public static final String SQL_SEL_ROW_BY_SEQ =
			"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq = ? and fisdel = ? order by fentryid ";
	
	/**
	 * The second %s is an IN list formatted into the text, for example "1,4,7". No ORDER BY is
	 * given, so row order is unspecified.
	 */
	public static final String SQL_SEL_ROWS_BY_SEQ =
			"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s)";
	
	/**
	 * Descending order returns the highest sequence first.
	 */
	public static final String SQL_SEL_SEQS_DESC =
			"SELECT fentryid, fseq "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? order by fseq desc ";
	
	public static final String SQL_SEL_FILTER_SEQ_BYSEQ =
			"SELECT ffilterseq "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq = ? ";
	
	/**
	 * The second %s is an IN list; results come back in filter order.
	 */
	public static final String SQL_SEL_FILTER_SEQ_BYSEQS =
			"SELECT ffilterseq "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s) order by ffilterseq ";
	
	/**
	 * Same lookup as SQL_SEL_FILTER_SEQ_BYSEQS, but returns each row's fseq in filter order.
	 */
	public static final String SQL_SEL_FILTER_SORT_BYSEQS =
			"SELECT fseq "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s) order by ffilterseq ";
	
	/**
	 * Takes three arguments in order: row limit for TOP, table name, then the ORDER BY expression.
	 */
	public static final String SQL_SEL_FILTER_ROWS_NOSORT =
			"SELECT TOP %s fentryid "
					+ " FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisfilter = ? and ffilterseq = ? "
					+ " ORDER BY %s";
	
	/**
	 * Resets the filter flag and filter sequence on every row of the page and entry key at once.
	 */
	public static final String SQL_RESET_FILTER_ROWS =
			"UPDATE %s "
					+ " SET fisfilter = ?, ffilterseq = ? "
					+ " WHERE fpageid = ? and fentrykey = ?";
	
	public static final String SQL_RESET_FILTER_SEQ =
			"UPDATE %s "
					+ " SET ffilterseq = ? "
					+ " WHERE fpageid = ? and fentrykey = ?";
	
	/**
	 * Parameters bind as the filter flag, then the entry id, entry key and page id, in the order
	 * the WHERE clause lists them.
	 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER0 =
			"UPDATE %s "
				+ " SET fisfilter = ? "
				+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ";

	/**
	 * Binds the filter flag, then forder1, then entry id, entry key and page id.
	 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER1 =
			"UPDATE %s "
					+ " SET fisfilter = ?, forder1 = ? "
					+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ";

	/**
	 * Binds the filter flag, forder1 and forder2, then entry id, entry key and page id.
	 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER2 =
			"UPDATE %s "
					+ " SET fisfilter = ?, forder1 = ?, forder2 = ? "
					+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ";

	/**
	 * Binds the filter flag and all three sort keys, then entry id, entry key and page id.
	 */
	public static final String SQL_UPDATE_FILTER_ROW_ORDER3 =
			"UPDATE %s "
					+ " SET fisfilter = ?, forder1 = ?, forder2 = ?, forder3 = ?  "
					+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ";

	/**
	 * Sets one row's filter sequence, matched by entry id, entry key and page id in that bind
	 * order.
	 */
	public static final String SQL_UPDATE_FILTER_SEQ =
			"UPDATE %s "
					+ " SET ffilterseq = ? "
					+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ";
	
	/**
	 * Returns the highest ffilterseq among rows with the given fisdel and fisfilter values, or no
	 * row when none match.
	 */
	public static final String SQL_SELECT_FILTER_COUNT =
			"SELECT TOP 1 ffilterseq FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisfilter = ? "
					+ " ORDER BY ffilterseq desc";
	
	/*……基本操作……*/
	
	
	/*……诊断……*/
	
	public static final String SQL_CHECK_SEQ_ZERO =
			"SELECT TOP 1 fseq from %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq = ? ";
	
	/**
	 * Returns each fseq held by more than one row with the given fisdel value, with its count,
	 * highest sequence first.
	 */
	public static final String SQL_CHECK_SEQ_DUP =
			"SELECT fseq, count(fseq) from %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
					+ " GROUP BY fseq "
					+ " HAVING count(fseq) > 1 "
					+ " ORDER BY fseq desc ";
	
	/**
	 * The second %s is an IN list of entry ids. Each id found with the given fisdel value is
	 * returned with its sequence.
	 */
	public static final String SQL_CHECK_ENTRY_ROW_DEL =
			"SELECT fentryid, fseq from %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
					+ " and fentryid in (%s) ";
	
	/*……诊断……*/

	private ModelTableConst() {}
}
