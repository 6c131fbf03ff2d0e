/*
 * Keeps a page's form data in a database work table, one row for the root object and one row per
 * entry row, scoped by page id and entry key, and reads entries in fseq or filter-position ranges.
 * Entry rows carry a 1-based fseq position, soft-delete, changed, new, first-batch and loaded
 * flags, the row serialized as text in fdata, and a filter position ffilterseq with up to three
 * sort values. The table is only created by initTable, which also clears the page and writes the
 * root and entries; later calls insert, append, delete, move and swap rows while keeping fseq
 * contiguous, and updateAll, updateChanged and updateRows write edited data back. For filtering,
 * filterFromDb and filterFromTemp set fisfilter and the sort values, and sortFilterRows numbers
 * only flagged rows whose ffilterseq is still 0, which resetFilterRows restores. Most writes
 * collect SqlAndParams in order and run them under one TXHandle that is marked rollback and
 * rethrown on any Throwable.
 */
package kd.bos.entity.cache;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;

/**
 * 模型数据表操作
 */
final class ModelDataTable {
    
    /**
     * Resource project name passed to ResManager.loadKDString for the two localized error messages
     * thrown in this class.
     */
    private static final String BOS_ENTITY_CORE = "bos-entity-core";
    //trace 类型定义
    private static final String TYPE_NAME = "TableCache";
    //trace span 属性字段定义      
    private static final String SPAN_DT_NAME = "dt.name";
    private static final String SPAN_ENTRY_KEY = "entrykey";
    private static final String SPAN_FILTER = "filter";
    private static final String SPAN_ORDERBY = "orderby";
    private static final String SPAN_TOP = "top";
    /**
     * SPAN_SCAN_ROWS records how many rows were evaluated and SPAN_PASS_ROWS how many passed;
     * SPAN_BATCH_SIZE gets the batch index appended, giving tags such as batchsize0 and
     * batchsize1.
     */
    private static final String SPAN_SCAN_ROWS = "scan.rows";
    private static final String SPAN_PASS_ROWS = "pass.rows";
    private static final String SPAN_BATCH_SIZE = "batchsize";
    
	/**
	 * Default row cap for filtering: EntryQueryParser.top starts at this value and
	 * getMaxFilterRows exposes it.
	 */
	private final static int MAX_FILTER_ROWS = 100000;
	/**
	 * Size of each batched update and of each TOP slice in sortFilterRows; for example 12,000
	 * updates are split into batches of 5000, 5000 and 2000.
	 */
	private final static int BATCH_SIZE = 5000;

    /**
     * Every row-level statement on the work table here, except the expiry delete in clear, filters
     * on or writes fpageid with this value, so pages never see each other's rows.
     */
    private String pageId;
	private MainEntityType dt;
	private IRefrencedataProvider refProvide;
	/**
	 * Cached answer of isStrPK: null until first asked, then true when the main entity's primary
	 * key is a VarcharProp.
	 */
	private Boolean pkIsStr;
	/**
	 * Serializer options are built lazily on first use and then reused for every row this instance
	 * writes.
	 */
	private DataEntitySerializerOption rootOption;
	private DataEntitySerializerOption entryOption;

    /**
     * Only stores its arguments; no SQL runs here, and the table itself is created only when
     * initTable is called.
     */
    public ModelDataTable(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
		this.refProvide = refProvide;
        this.dt = dt;
        this.pageId = pageId;
    }

	/**
	 * String-keyed entities get their own table because fbillid and fentryid are varchar(100)
	 * there and BIGINT in the other (see createTable).
	 */
	public String getTableName() {
		return isStrPK() ? "t_bos_modeldata_spk" : "t_bos_modeldata";
	}

	public String getEntryPkField() {
		return "fentryid";
	}

	public static int getMaxFilterRows(){
		return MAX_FILTER_ROWS;
	}

	/**
     * 读取表头数据
     * 
     * @return
     */
	public DynamicObject readRoot() {
        // The root row is the one whose fentrykey equals the entity name, as written by
        // buildSqlInsertRoot; only the first matching row is read.
        try(EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readRoot")) {
            String sql = String.format("SELECT fdata "
            		+ " FROM %s " 
                    + " WHERE fpageid = ? and fentrykey = ? ", getTableName());
				SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
                        new SqlParameter("fentrykey", Types.VARCHAR, dt.getName()) };
               
     		String strMain = DB.query(new DBRoute(dt.getDBRouteKey()), sql, params, new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet resultSet) throws Exception {
                    if (resultSet.next()) {
                        return resultSet.getString(1);
                    }
                    return null;
                }
            });

            // No root row for this page, for example before initTable or after clear, yields null
            // instead of an exception.
            if (strMain == null)
                return null;

			// State is restored because getRootOption serialized it; the returned object has no
			// collection data, since that option leaves collections out.
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			return (DynamicObject)DataEntitySerializer.deSerializerFromString(strMain, dt, option);
        }
    }
    


	/**
	 * 读取所属的单据体数据行
	 * 
	 * @param prop
	 * @return
	 */
	public List<TableData> readEntryRows(ICollectionProperty prop) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRows")) {
			// Returns every row of the entry having any of the batch1, changed, new or deleted
			// flags set, in fseq order, so soft-deleted rows are included and rows still all-zero
			// from the paged copy are not.
			return readEntryTableData(prop.getName());
		}
	}

    /**
     * 读取所属的单据体数据行
     * 
     * @param prop
     * @param startRowIndex 起始行号,从0开始
     * @param endRowIndex   结束行号,从0开始
     * @return
     */
    public List<TableData> readEntryRows(ICollectionProperty prop, int startRowIndex, int endRowIndex) {
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRows")) {
            // Row indices are 0-based and fseq is 1-based, so the half-open range [start, end)
            // becomes fseq >= start+1 and fseq < end+1; for example start 0, end 50 reads fseq 1
            // to 50. Deleted rows are skipped.
            String sql = String.format(
                    "SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
                    + "  FROM %s " 
                    + " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq < ? and fisdel = ? "
                    + " ORDER BY fseq asc", getTableName());
            SqlParameter[] params = new SqlParameter[] {new SqlParameter("fpageid", Types.VARCHAR, pageId),
                    new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
                    new SqlParameter("fseq1", Types.INTEGER, startRowIndex + 1),
                    new SqlParameter("fseq2", Types.INTEGER, endRowIndex + 1),
                    new SqlParameter("fisdel", Types.CHAR, "0")};
            
            return readEntryTableData(sql, params);
            
        }
    }

	/**
	 * 读取所属的单据体数据行
	 * 
	 * @param prop
	 * @param rowIndex 行号,从0开始
	 * @return
	 */
	public TableData readEntryRow(ICollectionProperty prop, int rowIndex) {
		// rowIndex 4 reads fseq 5; if several live rows share that fseq, ordering by fentryid
		// makes the lowest id the one returned.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRow")) {
			String sql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
					+ " FROM %s " + " WHERE fpageid = ? and fentrykey = ? and fseq = ? and fisdel = ? "
					+ " order by fentryid ", getTableName());
			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
					new SqlParameter("fseq", Types.INTEGER, rowIndex + 1), new SqlParameter("fisdel", Types.CHAR, "0") };

			// Null when no live row sits at that position.
			List<TableData> tableDataList = readEntryTableData(sql, params);
			if (tableDataList.isEmpty()) {
				return null;
			} else {
				return tableDataList.get(0);
			}
		}
	}
	

	/**
	 * 读取数据
	 * 
	 * @param pkArray
	 * @param det
	 * @param start
	 * @param limit
	 * @return
	 */
	public Object[] readObject(Object[] pkArray, IDataEntityType det, int start, int limit) {
		// Reads from the entity's own tables through its data manager, not from the work table.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readObject")) {
			IDataManager dataManager = DataManagerUtils.getDataManager(det);
			// start and limit are applied only when positive, so 0 leaves the manager's own paging
			// untouched.
			if (start > 0) {
				dataManager.setStartRowIndex(start);
			}
			if (limit > 0) {
				dataManager.setPageSize(limit);
			}
			return dataManager.read(pkArray);
		}
	}

	/**
	 * 根据单据体取行数
	 * 
	 * @param entryKey
	 * @return
	 */
	public int readEntryRowCount(String entryKey) {
		// Counts live (fisdel = 0) rows of the entry, including rows never loaded into memory,
		// such as those copied by buildSqlCopyEntry.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readEntryRowCount")) {
			String sql = String.format("SELECT count(*) FROM %s  WHERE fpageid = ? and fentrykey = ? and fisdel = ? ",
					getTableName());
			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey), new SqlParameter("fisdel", Types.CHAR, "0") };
			return DB.query(new DBRoute(dt.getDBRouteKey()), sql, params, new ResultSetHandler<Integer>() {
				@Override
				public Integer handle(ResultSet resultSet) throws Exception {
					if (resultSet.next()) {
						return resultSet.getInt(1);
					} else {
						return 0;
					}
				}
			});
		}
	}

	/**
	 * 
	 * @param entryKey 单据体标识
	 * @return
	 */
	public int readMaxSeq(String entryKey) {
		// Highest live fseq, or 0 when the entry has no live rows; checkAndFixEntrySeq compares it
		// with readEntryRowCount to detect zeros, duplicates and gaps.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readMaxSeq")) {
			String sql = String.format("SELECT TOP 1 fseq FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
					+ " ORDER BY fseq desc", getTableName());

			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey), new SqlParameter("fisdel", Types.CHAR, "0") };

			return DB.query(new DBRoute(dt.getDBRouteKey()), sql, params, new ResultSetHandler<Integer>() {
				@Override
				public Integer handle(ResultSet resultSet) throws Exception {
					if (resultSet.next()) {
						return resultSet.getInt(1);
					} else {
						return 0;
					}
				}
			});
		}
	}

	/**
	 * 
	 * @param entryKey 单据体标识
	 * @return
	 */
	public int readBatch1MaxSeq(String entryKey) {
		// Same as readMaxSeq but limited to rows flagged fisbatch1, which initTable,
		// buildSqlInitUpdateEntryRow and buildSqlResetEntry set and the other inserts leave at 0.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readBatch1MaxSeq")) {
			String sql = String.format("SELECT TOP 1 fseq FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisbatch1 = ? "
					+ " ORDER BY fseq desc", getTableName());

			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey), 
					new SqlParameter("fisdel", Types.CHAR, "0"),
					new SqlParameter("fisbatch1", Types.CHAR, "1")};

			return DB.query(new DBRoute(dt.getDBRouteKey()), sql, params, new ResultSetHandler<Integer>() {
				@Override
				public Integer handle(ResultSet resultSet) throws Exception {
					if (resultSet.next()) {
						return resultSet.getInt(1);
					} else {
						return 0;
					}
				}
			});
		}
	}
    
	/**
	 * 插入数据
	 * 
     * @param prop
     * @param row
     * @param entryRows
     */
    public void insertRows(ICollectionProperty prop, int row, DynamicObject[] entryRows) {
        // Opens room at 0-based position row and inserts the rows there; each row is stored with
        // its own seq value, so callers must have set seq to row+1, row+2 and so on for fseq to
        // stay contiguous.
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "insertRows")) {
        	List<SqlAndParams> sqlList = new ArrayList<>(2);
        	// 后面所有记录的seq后移动len位
        	{
        		// The shift is entryRows.length; inserting 2 rows at row 3 raises every fseq >= 4
        		// by 2.
        		String addSeqSql = String.format("UPDATE %s "
        				+ " SET fseq = fseq + ? "
        				+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? ", getTableName());
        		SqlParameter[] addSeqParams = new SqlParameter[]{new SqlParameter("LEN", Types.INTEGER, entryRows.length),
        				new SqlParameter("fpageid", Types.VARCHAR, pageId),
        				new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
        				new SqlParameter("fseq", Types.INTEGER, row + 1)};
        		sqlList.add(new SqlAndParams(addSeqSql, addSeqParams));
        	}
        	// Read before any statement runs, so this is the filter position of the row currently
        	// at row+1; 0 means that row is outside the filter or no live row is there.
        	int filterSeq = readFilterSeq(prop.getName(), row);
        	// 后面所有记录的ffilterseq后移动len位
			{
				// When the displaced row is visible in the filter, the new rows take over its
				// filter positions: filterSeq 7 with 2 rows raises ffilterseq >= 7 by 2 and gives
				// the new rows 7 and 8. With 0 the new rows stay out of the filter.
				if (filterSeq > 0) {
					String addFilterSeqSql = String.format("UPDATE %s "
							+ " SET ffilterseq = ffilterseq + ? "
							+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? ", getTableName());
					SqlParameter[] addFilterSeqParams = new SqlParameter[] {
							new SqlParameter("LEN", Types.INTEGER, entryRows.length),
							new SqlParameter("fpageid", Types.VARCHAR, pageId),
							new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
							new SqlParameter("ffilterseq", Types.INTEGER, filterSeq) };
					sqlList.add(new SqlAndParams(addFilterSeqSql, addFilterSeqParams));
				}
			}
			//插入数据
			{
				// Looked up once for all rows; getPKValue inside buildSqlInsertEntryRow may assign
				// a fresh id to rows that have none.
				IDataEntityProperty entryIdProp = prop.getItemType().getPrimaryKey();
				IDataEntityProperty seqProp = prop.getItemType().getProperties().get("seq");
				// One timestamp for all inserted rows; fcreatetime later drives the 24-hour expiry
				// in clear.
				Date currTime = KDDateUtils.now();
				String insertSql = null;
				List<Object[]> insertParams = new ArrayList<>(entryRows.length);
				for (DynamicObject entryRow : entryRows) {
					SqlAndParams sqlAndParams = buildSqlInsertEntryRow(prop.getName(), entryRow,
							entryIdProp, seqProp, true, false, filterSeq, currTime);
					// Every row yields the same INSERT text, so the last one is kept and paired
					// with all collected parameter arrays as one batch.
					insertSql = sqlAndParams.getSql();
					insertParams.add(sqlAndParams.getExecuteParams());
					if (filterSeq > 0) {
						filterSeq++;
					}
				}
				// An empty entryRows array adds no insert, while the shift statements still run
				// with a length of 0 and change nothing.
				if (!insertParams.isEmpty()) {
					sqlList.add(new SqlAndParams(insertSql, insertParams, true));
				}
			}
			//事务保护
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			// The shifts must run before the insert, or the new rows' fseq and ffilterseq would be
			// raised too; all statements share this TXHandle.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}
	}

	/**
	 * 尾部添加数据
	 * 
	 * @param prop
	 * @param entryRows
	 */
	public void appendRows(ICollectionProperty prop, DynamicObject[] entryRows) {
		// Adds rows at the end without moving any fseq, so each row's seq must already lie after
		// the current last row.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "appendRows")) {
			List<SqlAndParams> sqlList = new ArrayList<>(entryRows.length);
			// 插入数据
			{
				IDataEntityProperty entryIdProp = prop.getItemType().getPrimaryKey();
				IDataEntityProperty seqProp = prop.getItemType().getProperties().get("seq");
				Date currTime = KDDateUtils.now();
				// Highest filter position in use; when a filter is active the appended rows
				// continue after it, for example maximum 12 gives 13, 14 and so on. With no
				// filtered rows they are stored with fisfilter 0 and ffilterseq 0.
				int filterSeq = readFilterEntryRowCount(prop.getName());
				if (filterSeq > 0) {
					filterSeq++;
				}
				String insertSql = null;
				List<Object[]> insertParams = new ArrayList<>(entryRows.length);
				for (DynamicObject entryRow : entryRows) {
					SqlAndParams sqlAndParams = buildSqlInsertEntryRow(prop.getName(), entryRow, entryIdProp, seqProp, true, false,
							filterSeq, currTime);
					insertSql = sqlAndParams.getSql();
					insertParams.add(sqlAndParams.getExecuteParams());
					if (filterSeq > 0) {
						filterSeq++;
					}
				}
				if (!insertParams.isEmpty()) {
					sqlList.add(new SqlAndParams(insertSql, insertParams, true));
				}
			}
			// 事务保护
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}
    }
    
    /**
     * 删除多行数据
	 * 
	 * @param entryKey  单据体标识
	 * @param row    删除开始的开始行号，从0开始
	 * @param len    删除的行数
	 */
    public void deleteRows(String entryKey, int row, int len) {
        // Both statement lists are built before anything runs, so the ffilterseq lookup sees rows
        // at their current positions. For example row 2, len 3 flags fseq 3 to 5 and lowers fseq 6
        // onward by 3.
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteRows")) {
        	List<SqlAndParams> sqlList = new ArrayList<>(len + 2);
        	//减少ffilterseq
        	sqlList.addAll(buildDelUpdateFilterSeq(entryKey, row, len));
        	//删除行
        	sqlList.addAll(buildSqlDelEntryRows(entryKey, row, len));
            //执行
        	DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
        	try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}		
	}
	
	/**
	 * 删除多行数据
	 * 
	 * @param entryKey  单据体标识
	 * @param rowIndices 删除的行号，从0开始
	 */
	public void deleteRows(String entryKey, int[] rowIndices) {
		// Indices are grouped into runs of adjacent rows; for example {5, 1, 2, 7} becomes [1,2],
		// [5,1] and [7,1].
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteRows")) {
			//预处理，转化为序号连续的多行删除
			ArrayList<int[]> removeItems = getRemoveItems(rowIndices);
			List<SqlAndParams> sqlList = new ArrayList<>(removeItems.size() * 3);
			//减少ffilterseq
			sqlList.addAll(buildDelUpdateFilterSeq(entryKey, rowIndices));
			//删除行
			for (int i = removeItems.size() - 1; i >= 0; i--) {
				// Runs are handled from last to first so each run's shift only moves rows after
				// it, leaving the positions of runs not yet handled unchanged; all parameters come
				// from the original positions.
				int startIndex = removeItems.get(i)[0];
				int len = removeItems.get(i)[1];
				sqlList.addAll(buildSqlDelEntryRows(entryKey, startIndex, len));
			}
			//执行
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}

		}
	}

	/**
	 * 删除整个分录
	 * 
	 * @param entryKey 分录标识
	 */
	public void deleteEntry(String entryKey) {
		// Soft-deletes every row of the entry key by setting fisdel without touching fseq; the
		// rows stay in the table until clear or buildSqlResetEntry removes them.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteEntry")) {

			List<SqlAndParams> sqlList = new ArrayList<>(1);
			
			//删除缓存表对应分录的数据
			String delEntrySql = String.format("UPDATE %s SET fisdel = ? "
					+ " WHERE fpageid = ? and fentrykey = ? ", getTableName());

			SqlParameter[] delEntryParams = new SqlParameter[] {new SqlParameter("fisdel", Types.CHAR, "1"),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),};
            sqlList.add(new SqlAndParams(delEntrySql, delEntryParams));
            //执行
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}

		}
	}
	
	/**
	 * 检查要删除的行，返回实际要删除的行号
	 * 
	 * @param entryKey  单据体标识
	 * @param rowIndices 删除的行号(0-N)
	 * @return 实际可以删除的行号(0-N)
	 */
	public int[] checkDelEntryRows(String entryKey, int[] rowIndices) {
		// Null or empty input is returned as given, without a query.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "checkDelEntryRows")) {
			if (rowIndices == null || rowIndices.length == 0) {
				return rowIndices;
			}

			// Three fixed parameters, then one per index matching a generated placeholder list;
			// three indices give fseq in (?, ?, ?).
			SqlParameter[] readRowParams = new SqlParameter[3 + rowIndices.length];
			readRowParams[0] = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			readRowParams[1] = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);
			readRowParams[2] = new SqlParameter("fisdel", Types.CHAR, "0");

			List<String> rowList = new ArrayList<>(rowIndices.length);
			for (int i = 0; i < rowIndices.length; i++) {
				int rowIndex = rowIndices[i];
				rowList.add("?");
				readRowParams[3 + i] = new SqlParameter("fseq" + i, Types.INTEGER, rowIndex + 1);
			}

			String readRowSql = String.format(
					"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
							+ "  FROM %s WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s)",
					getTableName(), StringUtils.join(rowList.toArray(), ", "));

			List<TableData> tableDatas = readEntryTableData(readRowSql, readRowParams);
			List<Integer> rowIndexlist = new ArrayList<>(rowIndices.length);
			// Only rows with non-blank fdata count; rows copied by buildSqlCopyEntry and never
			// loaded have null fdata and are dropped. Results are 0-based, in query order rather
			// than sorted, and indices with no live row are omitted.
			for (TableData tableData : tableDatas) {
				if (StringUtils.isNotBlank(tableData.getData())) {
					rowIndexlist.add(tableData.getSeq() - 1);
				}
			}

			int[] passRowIndices = new int[rowIndexlist.size()];
			for (int i = 0; i < rowIndexlist.size(); i++) {
				passRowIndices[i] = rowIndexlist.get(i);
			}

			return passRowIndices;
		}
	}
    
    /**
     * 交换行数据
     * 
     * @param prop       单据体
     * @param rowIndex1  交换的行1
     * @param rowIndex2  交换的行2
     */
    public void swapEntryRow(ICollectionProperty prop, int rowIndex1, int rowIndex2){
        // Reads both live rows, then gives each the other's fseq by entry id in one batch; indices
        // 1 and 4 turn fseq 2 into 5 and fseq 5 into 2.
        try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "swapEntryRow")) {
            String readRowSql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
                    + "  FROM %s "
                    + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s)", getTableName(), "?,?");
            SqlParameter[] readRowParams = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
                    new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
                    new SqlParameter("fisdel", Types.CHAR, "0"),
                    new SqlParameter("fseq1", Types.INTEGER, rowIndex1 + 1),
                    new SqlParameter("fseq2", Types.INTEGER, rowIndex2 + 1) };
            List<TableData> tableDatas = readEntryTableData(readRowSql, readRowParams);
            String updateSeqSql = String.format("UPDATE %s SET fseq = ? "
                    + " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
            List<Object[]> updateSeqParams = new ArrayList<>(2);
            for (TableData tableData : tableDatas) {
                Integer seq = null;
                // Matching is by the row's current fseq while the update targets the entry id; a
                // row not found gets no update, and equal indices rewrite the same fseq.
                if (rowIndex1 == tableData.getSeq() - 1) {
                    seq = rowIndex2 + 1;
                } else if (rowIndex2 == tableData.getSeq() - 1) {
                    seq = rowIndex1 + 1;
                }
                if (seq != null) {
                    SqlParameter[] params = new SqlParameter[] { new SqlParameter("fseq", Types.INTEGER, seq),
                            new SqlParameter("fpageid", Types.VARCHAR, pageId),
                            new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
                            new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT,
                                    tableData.getEntryId()) };

                    updateSeqParams.add(params);
                }
            }
            // 执行
            DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    if (!updateSeqParams.isEmpty()) {
                        DB.executeBatch(dbroute, updateSeqSql, updateSeqParams);
                    }
                } catch (Throwable error) {
                    tx.markRollback();
                    throw error;
                }
            }
        }
    }
	
	/**
	 * 往前或者往后移动多行
	 * 
	 * @param entryKey   单据体
	 * @param startIndex 开始移动的记录行号，从0开始
	 * @param len        移动的行数
	 * @param toIndex    移动到目标行号
	 */
	public void moveEntryBlockRows(String entryKey, int startIndex, int len, int toIndex) {
		// Moves len rows starting at startIndex in three steps: negate the block's fseq to park it
		// outside the positive range, shift the rows between block and target by len, then turn
		// the parked rows positive at their new place. Parking keeps the middle shift from
		// catching block rows and lets the last step find them by a negative range.
		List<SqlAndParams> sqlList = new ArrayList<>(3);
		
		SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
		SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, entryKey);

		// Adding 0 to the negated value turns fseq 2 and 3 into -2 and -3.
		String tempSql = String.format("UPDATE %s "
				+ " SET fseq = (fseq * -1) + ? "
				+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
		SqlParameter[] tempParams = new SqlParameter[] { new SqlParameter("len", Types.INTEGER, 0),
				pageParam, entryKeyParam,
				new SqlParameter("fseq1", Types.INTEGER, startIndex + 1),
				new SqlParameter("fseq2", Types.INTEGER, startIndex + len), };
		sqlList.add(new SqlAndParams(tempSql, tempParams));

		// 保持fseq的有效性，对非要移动的数据进行步长为正负len的数据变化
		int moveLen = 0;
		// Forward move: toIndex is where the block's last row ends up. With startIndex 1, len 2
		// (fseq 2, 3) and toIndex 5, fseq 4 to 6 drop to 2 to 4, moveLen = 5-1-2+1 = 3, and the
		// parked -2, -3 become 5, 6.
		if (toIndex > startIndex) {
			// 中间数据都往前步长len
			String ipSql = String.format("UPDATE %s "
					+ " SET fseq = fseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
			SqlParameter[] ipParams = new SqlParameter[] { new SqlParameter("len", Types.INTEGER, -1 * len), pageParam,
					entryKeyParam, new SqlParameter("fseq1", Types.INTEGER, startIndex + 1 + len),
					new SqlParameter("fseq2", Types.INTEGER, toIndex + 1), };
			sqlList.add(new SqlAndParams(ipSql, ipParams));

			moveLen = toIndex - startIndex - len + 1;
		} else {
			// 中间数据都往后步长len
			String toBeforeSql = String.format("UPDATE %s "
					+ " SET fseq = fseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
			// Backward move: toIndex is where the block's first row lands. With startIndex 4, len
			// 2 (fseq 5, 6) and toIndex 1, fseq 2 to 4 rise to 4 to 6, moveLen = 1-4 = -3, and the
			// parked -5, -6 become 2, 3.
			SqlParameter[] toBeforeParams = new SqlParameter[] { new SqlParameter("len", Types.INTEGER, len),
					pageParam, entryKeyParam, new SqlParameter("fseq1", Types.INTEGER, toIndex + 1),
					new SqlParameter("fseq2", Types.INTEGER, startIndex), };
			sqlList.add(new SqlAndParams(toBeforeSql, toBeforeParams));

			// toIndex equal to startIndex ends here with an empty middle range and moveLen 0, so
			// every row keeps its fseq.
			moveLen = toIndex - startIndex;
		}
		// 从负数往正数
		String moveSql = String.format("UPDATE %s "
				+ " SET fseq = (fseq * -1) + ? "
				+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq <= ?", getTableName());
		// The range -(startIndex+len) to -(startIndex+1) is exactly the parked block, and each -f
		// maps to f + moveLen.
		SqlParameter[] moveParams = new SqlParameter[] {
				new SqlParameter("len", Types.INTEGER, moveLen),
				pageParam,
				entryKeyParam,
				new SqlParameter("fseq1", Types.INTEGER, -1 * (startIndex + len)),
				new SqlParameter("fseq2", Types.INTEGER, -1 * (startIndex + 1)),};
		sqlList.add(new SqlAndParams(moveSql, moveParams));

		//执行
		DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
		try (TXHandle tx = TX.requiresNew()) {
			try {
				for (SqlAndParams sql : sqlList) {
					sql.execute(dbroute);
				}
			} catch (Throwable error) {
				tx.markRollback();
				throw error;
			}
		}
	}

    /**
     * 移动范围内数据到目标行
     * 
     * @param prop
     * @param rows
     * @param startRowIndex 开始移动的行号，从0开始
     * @param endRowIndex   结束移动的行号，从0开始，不包含在范围内
     */
    public void moveEntryBlockRows(ICollectionProperty prop, List<Integer> rows, int startRowIndex, int endRowIndex){
    	
    	// Live rows of [startRowIndex, endRowIndex) in fseq order, so list position k holds index
    	// startRowIndex+k; this holds only while fseq has no gaps in the range.
    	List<TableData> tableDatas = readEntryRows(prop, startRowIndex, endRowIndex);
    	String updateSeqSql = String.format("UPDATE %s SET fseq = ?"
				+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		List<Object[]> updateSeqParams = new ArrayList<>(2);
    	// rows gives the new order as absolute indices, and each listed row gets the next fseq
    	// from startRowIndex+1. With start 3 and rows [5, 3, 4], index 5 gets fseq 4, index 3 gets
    	// 5 and index 4 gets 6; fseq stays unique only if rows names each index of the range once.
    	int i = startRowIndex + 1;
    	for(int j = 0; j < rows.size(); j++){ 
    		// An index outside the range makes the list lookup throw IndexOutOfBoundsException
    		// before anything is written.
    		TableData tableData = tableDatas.get(rows.get(j) - startRowIndex);
    		if (tableData != null) {
    			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fseq", Types.INTEGER, i),
    					new SqlParameter("fpageid", Types.VARCHAR, pageId),
    					new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
    					new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT,
    							tableData.getEntryId()) };
    			updateSeqParams.add(params);
    			i++;
    		}
    	}		
    	//执行
		DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (!updateSeqParams.isEmpty()) {
    				DB.executeBatch(dbroute, updateSeqSql, updateSeqParams);
    			}
			} catch (Throwable error) {
				tx.markRollback();
				throw error;
			}
		}
    }


	/**
	 * 初始化数据，把整单的数据保存到临时表
	 * 
	 * @param dataEntity
	 */
	public void initTable(DynamicObject dataEntity) {
		// createTable runs on its own before the data statements; the clear that follows removes
		// any rows already stored for this page.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "initTable")) {
		    // 创建表
			createTable();
			// 准备执行的sql
			List<SqlAndParams> sqlList = new ArrayList<>(8);
			// 清空表
			sqlList.add(buildSqlClearTable());

			// The bill id, used as the filter when paged entries are copied from the entity's
			// entry table.
			Object pkValue = dataEntity.getPkValue();
			Date currTime = KDDateUtils.now();
			// This local dt is the data entity's type and shadows the field; the route at the end
			// uses this.dt explicitly.
			IDataEntityType dt = dataEntity.getDataEntityType();
			IDataEntityProperty pkProp = dt.getPrimaryKey();
			// Each collection returned here gets its own set of rows keyed by the collection's
			// name.
			List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
			for (ICollectionProperty entryProp : properties) {
				IDataEntityProperty entryIdProp = entryProp.getItemType().getPrimaryKey();
				IDataEntityProperty seqProp = entryProp.getItemType().getProperties().get("seq");
				// 所有行单据体行数据
				DynamicObjectCollection cols = (DynamicObjectCollection)entryProp.getValueFast(dataEntity);
				// When the entry's total row count exceeds its page size, all ids and seqs are
				// first copied from the entity's entry table, then the rows held in memory are
				// filled in by entry id; copied rows not in memory keep null fdata.
				if (isSplitPage(dataEntity,entryProp.getName())) {
					// 分页时，从原始分录表复制ID和seq
					sqlList.add(buildSqlCopyEntry(entryProp, pkProp, entryIdProp, seqProp, pkValue));
					// 更新分页数据
					String sql = null;
					List<Object[]> params = new ArrayList<>(cols.size());
					for (DynamicObject entryRow : cols) {
						// Rows in memory get fdata, fseq from their seq, fisload 1, fisbatch1 1,
						// fischanged 0 and an empty dirty set.
						SqlAndParams sqlObject = buildSqlInitUpdateEntryRow(entryProp.getName(), entryRow, entryIdProp);
						sql = sqlObject.getSql();
						params.add(sqlObject.getExecuteParams());
					}
					if(!params.isEmpty()){
						sqlList.add(new SqlAndParams(sql, params, true));
					}
				} else {
					// 未分页时，直接插入所有行
					String sql = null;
					List<Object[]> params = new ArrayList<>(cols.size());
					for (DynamicObject entryRow : cols) {
						// Unpaged entries are inserted in full as unchanged first-batch rows with
						// no filter position; fseq is each row's own seq.
						SqlAndParams sqlObject = buildSqlInsertEntryRow(entryProp.getName(), entryRow, entryIdProp,
								seqProp, false, true, 0, currTime);
						sql = sqlObject.getSql();
						params.add(sqlObject.getExecuteParams());
					}
					if (!params.isEmpty()) {
						sqlList.add(new SqlAndParams(sql, params, true));
					}
				}
			}

			// 插入root数据
			sqlList.add(buildSqlInsertRoot(dataEntity));
			//执行
			DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
			// The clear, copies, fills, inserts and root insert run in list order under one
			// TXHandle; the copies must precede the fills that match their entry ids.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}
	}

	/**
	 * 更新所有数据
	 * @param dataEntity
	 */
	public void updateAll(DynamicObject dataEntity){
		// Rewrites every collection and the root from the in-memory object.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateAll")) {
			IDataEntityType dt = dataEntity.getDataEntityType();
			dt.getPrimaryKey();
			List<SqlAndParams> sqlList = new ArrayList<>(8);
			// 更新分录
			List<ICollectionProperty> properties = dt.getProperties().getCollectionProperties(false);
			for (ICollectionProperty prop : properties) {
				DynamicObjectCollection cols = (DynamicObjectCollection)prop.getValueFast(dataEntity);
				// Fully loaded entries are rewritten from memory (delete all, re-insert with seq
				// 1..n); paged entries are compared with the table by buildSqlUpdateEntryRows so
				// rows never loaded survive.
				if (!isSplitPage(dataEntity,prop.getName())) {
					// 完全加载
					sqlList.addAll(buildSqlResetEntry(cols));
				} else {
					// 部分加载
					sqlList.addAll(buildSqlUpdateEntryRows(cols));
				}
			}
			// 更新Root
			sqlList.add(buildSqlUpdateRoot(dataEntity, isStrPK()));
			//执行
			DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
			// The root update is added after all entry statements and everything runs under one
			// TXHandle.
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}
	}

	/**
	 * 更新修改的数据
	 * @param rootDataEntity
	 * @param localEntryRows
	 */
	public void updateChanged(DynamicObject rootDataEntity, Map<String, Map<Integer, DynamicObject>> localEntryRows) {
		// localEntryRows maps an entry name to its loaded rows keyed by index; only the rows are
		// used, not the index keys.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateChanged")) {
			IDataEntityType dt = rootDataEntity.getDataEntityType();
			List<SqlAndParams> sqlList = new ArrayList<>(8);
			// 更新分录的修改和新增数据
			for (Map.Entry<String ,Map<Integer ,DynamicObject>> localEntryItem : localEntryRows.entrySet()) {
				// The name must belong to a collection property of the root type, as the cast
				// assumes.
				ICollectionProperty prop = (ICollectionProperty)dt.getProperties().get(localEntryItem.getKey());
				IDataEntityType entryType = prop.getItemType();
				IDataEntityProperty entryIdProp = entryType.getPrimaryKey();
				IDataEntityProperty seqProp = entryType.getProperties().get("seq");
				// 更新单据体数据，降低持久化处理的影响
				Map<Integer, DynamicObject> mapRows = localEntryItem.getValue();
				String updateEntrySql = null;
				List<Object[]> updateEntryParams = new ArrayList<>(mapRows.size());
				for (Map.Entry<Integer, DynamicObject> entryRowItem : mapRows.entrySet()) {
					DynamicObject entryRow = entryRowItem.getValue();
					// Only rows whose fields other than seq, removed items or child rows changed
					// are written, with fischanged 1 and fseq taken from the row's seq.
					if (isEntryRowChanged(entryRow, seqProp)) {
						SqlAndParams sql = buildSqlUpdateEntryRow(prop.getName(), entryRow, entryIdProp,
								seqProp, true);
						updateEntrySql = sql.getSql();
						updateEntryParams.add(sql.getExecuteParams());
					}
				}
				if (!updateEntryParams.isEmpty()) {
					sqlList.add(new SqlAndParams(updateEntrySql, updateEntryParams, true));
				}
			}
			// 更新Root
			if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0) {
				boolean billIdIsStr = dt.getPrimaryKey() instanceof VarcharProp;
				sqlList.add(buildSqlUpdateRoot(rootDataEntity, billIdIsStr));
			}

			// 执行
			DBRoute dbroute = new DBRoute(this.dt.getDBRouteKey());
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}			
	}

	/**
	 * 更新修改数据
	 * @param entryRows
	 */
	public void updateRows(DynamicObjectCollection entryRows){
		// Handles one collection: its type name is the entry key, and its root decides paged or
		// full handling as in updateAll.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateRows")) {
			String entryKey = entryRows.getDynamicObjectType().getName();
			DynamicObject root = entryRows.getRootEntity();
			List<SqlAndParams> sqlList = null;
			if (!isSplitPage(root,entryKey)) {
				// 完全加载
				sqlList = buildSqlResetEntry(entryRows);
			} else {
				// 部分加载
				sqlList = buildSqlUpdateEntryRows(entryRows);
			}
			// 执行
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}
	}

	/**
	 * 从数据库刷新更新修改数据
	 * @param prop
	 * @param entryRows
	 */
	public void updateRowsFromDb(ICollectionProperty prop, DynamicObject[] entryRows) {
		// Rows just read from the database are stored with fischanged 0 and fisload 1 and no
		// change check; fisnew follows each row's fromDatabase state.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "updateRowsFromDb")) {
			List<SqlAndParams> sqlList = new ArrayList<>(8);
			IDataEntityType entryType = prop.getItemType();
			IDataEntityProperty entryIdProp = entryType.getPrimaryKey();
			IDataEntityProperty seqProp = entryType.getProperties().get("seq");
			String updateEntrySql = null;
			List<Object[]> updateEntryParams = new ArrayList<>(entryRows.length);
			for(DynamicObject entryRow : entryRows){
				SqlAndParams sql = buildSqlUpdateEntryRow(prop.getName(), entryRow, entryIdProp, seqProp, false);
				updateEntrySql = sql.getSql();
				updateEntryParams.add(sql.getExecuteParams());
			}
			if(!updateEntryParams.isEmpty()){
				sqlList.add(new SqlAndParams(updateEntrySql, updateEntryParams, true));
			}
			//执行
			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}
	}
	
	
	/**
	 * 清空临时表
	 */
	public void clear() {
		// Deletes this page's rows and, under the same TXHandle, rows of any page created more
		// than 24 hours ago.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "clear")) {
			List<SqlAndParams> sqlList = new ArrayList<>(2);
			sqlList.add(buildSqlClearTable());
	        sqlList.add(buildSqlClearExpireData());

			DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
			try (TXHandle tx = TX.requiresNew()) {
				try {
					for (SqlAndParams sql : sqlList) {
						sql.execute(dbroute);
					}
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}
		}
	}

	/**
	 * 单据体全部重置过滤行为
	 * 
	 * @param prop
	 */
	public void resetFilterRows(EntryProp prop){
		// Clears the filter flag and position of every row of the entry, deleted ones included, so
		// that sortFilterRows, which numbers only rows with ffilterseq 0, can number them again.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "resetFilterRows")) {
			// Tag value is the entity name joined to the span name with a dot.
			span.addTag(SPAN_DT_NAME, dt.getName()+"."+span.getName());
			String updateSql = String.format("UPDATE %s "
					+ " SET fisfilter = ?, ffilterseq = ? "
					+ " WHERE fpageid = ? and fentrykey = ?", getTableName());

			SqlParameter[] updateParams = new SqlParameter[] { new SqlParameter("fisfilter", Types.CHAR, "0"),
					new SqlParameter("ffilterseq", Types.INTEGER, 0),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()) };

			// Runs under TX.notSupported rather than the requiresNew handle most writes use.
			try (TXHandle tx = TX.notSupported()) {
				DB.execute(new DBRoute(dt.getDBRouteKey()), updateSql, updateParams);
			}
		}
	}

	/**
	 * db层单据体行过滤
	 * 
	 * @param prop       单据体属性
	 * @param pkValue    主键ID
	 * @param parser     单据体条件和排序解析器
	 */
	public void filterFromDb(EntryProp prop, Object pkValue, EntryQueryParser parser) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "filterFromDb")) {
			
			// Selects the entry id as f0 (read back with getString(0) or getLong(0)), seq and the
			// sort fields; ordering ends with seq so ties keep entry order.
			String orderBySeq = prop.getName()+".seq";
			String selectFields =  prop.getName()+".id as f0, "+orderBySeq;
			String selectOrderFields = parser.getOrderFields();
			if (StringUtils.isNotBlank(selectOrderFields)) {
				selectFields += ", " + selectOrderFields;
			}

			//构建sql语句，查询条件记录行
			String orderBy = orderBySeq;
			if (StringUtils.isNotBlank(parser.getOrderByDbTable())) {
				orderBy = parser.getOrderByDbTable() + ", " + orderBySeq;
			}

			// Restricted to this bill; the parser's QFilter is added only when its formula is not
			// blank, so a blank formula matches every entry row up to the top limit.
			QFilter filter = new QFilter("id", "=", pkValue);
			if (StringUtils.isNotBlank(parser.getFormula())) {
				filter.and(parser.getQFilter());
			}

			//根据条件和排序构建更新语句
			String updateSql = null;
			int paramCount = 0;
			// One UPDATE shape per sort-field count; parse keeps at most three sort fields, so
			// these four branches cover every case and paramCount is 4 plus that count.
			if (parser.getSortFields().isEmpty()) {
				updateSql = String.format("UPDATE %s " + " SET fisfilter = ? "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 4;
			} else if (parser.getSortFields().size() == 1) {
				updateSql = String.format("UPDATE %s "
						+ " SET fisfilter = ?, forder1 = ? "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 5;
			} else if (parser.getSortFields().size() == 2) {
				updateSql = String.format("UPDATE %s "
						+ " SET fisfilter = ?, forder1 = ?, forder2 = ? "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 6;
			} else if (parser.getSortFields().size() == 3) {
				updateSql = String.format("UPDATE %s "
						+ " SET fisfilter = ?, forder1 = ?, forder2 = ?, forder3 = ?  "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 7;
			}
			
			//定义sql语句集合和批量更新参数
			List<SqlAndParams> sqlList = new ArrayList<>(10);
			List<Object[]> updateParams = new ArrayList<>(BATCH_SIZE);
			
			//定义参数对象
			SqlParameter isFilterParam = new SqlParameter("fisfilter", Types.CHAR, "1");
			SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			
			ORM orm = ORM.create();
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());

			int rowCount = 0;

			//分批查询和更新
			try (DataSet dataSet = orm.queryDataSet(getClass().getName() + ".filterEntry", dt.getName(), selectFields,
					new QFilter[] { filter }, orderBy, parser.getTop())) {
				// Only matching rows are set to fisfilter 1; rows not returned keep whatever flag
				// they had, so clearing them is left to resetFilterRows. The query returns at most
				// parser.getTop() rows.
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					rowCount++;
					//构建参数
					SqlParameter[] params = new SqlParameter[paramCount];
					params[0] = isFilterParam;
					for (int i = 1; i <= 3; i++) {
						if(i <= parser.getSortFields().size()){
							TCacheSortField sortField = parser.sortFields.get(i - 1);
							params[i] = new SqlParameter(sortField.getAlias(), Types.NVARCHAR, sortField.formatValue(row));
						}
					}
					params[paramCount-1] = pageParam;
					params[paramCount-2] = entryKeyParam;
					// isStrPK decides whether the id is read as text or as long, matching the key
					// column type of the table in use.
					if(isStrPK()){
						params[paramCount-3] = new SqlParameter("fentryid", Types.VARCHAR, row.getString(0));
					} else {
						params[paramCount-3] = new SqlParameter("fentryid", Types.BIGINT, row.getLong(0));
					}
					updateParams.add(params);
					//分批更新
					if (updateParams.size() >= BATCH_SIZE) {
						// Every 5000 rows the batch is closed and a new list started; 12,000
						// matches give batches of 5000, 5000 and 2000.
						sqlList.add(new SqlAndParams(updateSql, updateParams, true));
						updateParams = new ArrayList<>(BATCH_SIZE);
					}
				}
			}
			// 添加最后一批要更新的数据
			if (!updateParams.isEmpty()) {
				sqlList.add(new SqlAndParams(updateSql, updateParams, true));
				updateParams = null;
			}

			// 执行sql
			for (SqlAndParams sql : sqlList) {
				// Batches run after the DataSet is closed, each under its own TXHandle from
				// TX.notSupported rather than one shared handle.
				try (TXHandle tx = TX.notSupported()) {
					sql.execute(dbRoute);
				}
			}

			//性能埋点
			if (span.isRealtime()) {
				// Tags are added only on realtime spans, with one batchsize tag per executed
				// batch, such as batchsize0 = 5000.
				span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName()); 
				span.addLocaleTag("select", selectFields);
				span.addLocaleTag(SPAN_FILTER, filter);
				span.addLocaleTag(SPAN_ORDERBY, orderBy);
				span.addLocaleTag(SPAN_TOP, parser.getTop());
				span.addLocaleTag(SPAN_PASS_ROWS, rowCount);

				for (int i = 0; i < sqlList.size(); i++) {
					span.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}

	/**
	 * 临时表过滤
	 * 
	 * @param prop       单据体属性
	 * @param parser     单据体条件和排序解析器
	 */
	public void filterFromTemp(EntryProp prop, EntryQueryParser parser) {
		// Evaluates the filter formula in memory against rows whose data lives in the work table
		// rather than in the entity's tables.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "filterFromTemp")) {
			//从临时表读取所有jsonString数据
			List<TableData> tableDatas = readChangedTableData(prop.getName(), parser);
			//过滤空字符串字符
			List<String> strRows = new ArrayList<>(tableDatas.size());
			// Only live rows with fischanged 1 are scanned, and rows with blank fdata are dropped
			// before deserializing.
			for (TableData tableData : tableDatas) {
				if (StringUtils.isNotBlank(tableData.getData())) {
					strRows.add(tableData.getData());
				}
			}
			//JSONString反序列化为行数据
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			// State is included to match how getEntryOption serialized the rows.
			option.setIncludeDataEntityState(true);
			List<DynamicObject> rowsFromTable = new ArrayList<>(strRows.size());
			// Reference data for all deserialized rows is filled in one call before any formula is
			// evaluated.
			DataEntitySerializer.deserializerFromListString(rowsFromTable, prop.getItemType(),
					strRows.toArray(new String[strRows.size()]), option);
			//批量加载引用数据
			refProvide.fillReferenceData(rowsFromTable.toArray(), prop.getItemType());

			//构建更新的sql语句
			String updateSql = null;
			int paramCount = 0;
			if (parser.getSortFields().isEmpty()) {
				updateSql = String.format("UPDATE %s "
						+ " SET fisfilter = ? "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 4;
			} else if (parser.getSortFields().size() == 1) {
				updateSql = String.format("UPDATE %s "
						+ " SET fisfilter = ?, forder1 = ? "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 5;
			} else if (parser.getSortFields().size() == 2) {
				updateSql = String.format("UPDATE %s "
						+ " SET fisfilter = ?, forder1 = ?, forder2 = ? "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 6;
			} else if (parser.getSortFields().size() == 3) {
				updateSql = String.format("UPDATE %s "
						+ " SET fisfilter = ?, forder1 = ?, forder2 = ?, forder3 = ?  "
						+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
				paramCount = 7;
			}
			
			// 定义sql语句集合和批量更新参数
			List<SqlAndParams> sqlList = new ArrayList<>(10);
			List<Object[]> updateParams = new ArrayList<>(BATCH_SIZE);
			
			// 定义参数对象
			SqlParameter filterPassParam = new SqlParameter("fisfilter", Types.CHAR, "1");
			SqlParameter filterFailParam = new SqlParameter("fisfilter", Types.CHAR, "0");
			SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			
			// 创建数据模型
			RowDataModel rowDataModel = new RowDataModel(prop.getName(), dt);
			// The formula is bound to a row model of this entry and parsed once; a parse error
			// message aborts with a KDBizException before any update, and realtime spans also
			// record the message.
			ExpressionParameter expressionParameter = new ExpressionParameter(parser.getFormula(), rowDataModel);
			if (StringUtils.isNotBlank(expressionParameter.getBOSExpression().getErrMessage())) {
				if (span.isRealtime()) {
					span.addTag("ExpressionErrMessage", expressionParameter.getBOSExpression().getErrMessage());
				}
				throw new KDBizException(ResManager.loadKDString("过滤值中含有特殊字符，无法解析，请重新输入。", "ModelDataTable_0", BOS_ENTITY_CORE));
			}

			int rowCount = 0;

			// 进行过滤
			for(DynamicObject entryRow : rowsFromTable){
				// 进行过滤
				expressionParameter.setActiveRow(entryRow);
				// A blank formula passes every row; otherwise a row passes only when the
				// expression yields Boolean true, so a null result counts as a fail.
				boolean isPass = false;
				if(StringUtils.isBlank(parser.getFormula())){
					isPass = true;
				} else {
					Object expValue = CalcExprParser.getExpressionValue(expressionParameter);
					if (expValue != null && ((Boolean) expValue)) {
						isPass = true;
					} 
				}
				if (isPass) {
					rowCount++;
				}
				// 构建参数
				SqlParameter[] params = new SqlParameter[paramCount];
				// Unlike filterFromDb, every scanned row is written, with fisfilter 1 or 0, so a
				// changed row that no longer matches loses its flag.
				params[0] = isPass ? filterPassParam : filterFailParam;
				for (int i = 1; i <= 3; i++) {
					if (i <= parser.getSortFields().size()) {
						TCacheSortField sortField = parser.sortFields.get(i - 1);
						params[i] = new SqlParameter(sortField.getAlias(), Types.NVARCHAR, sortField.formatValue(entryRow));
					}
				}
				params[paramCount - 1] = pageParam;
				params[paramCount - 2] = entryKeyParam;
				// The entry id comes from the deserialized row's own primary key value.
				params[paramCount - 3] = new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entryRow.getPkValue());
				updateParams.add(params);
					
				//分批更新
				if (updateParams.size() >= BATCH_SIZE) {
					sqlList.add(new SqlAndParams(updateSql, updateParams, true));
					updateParams = new ArrayList<>(BATCH_SIZE);
				}
			}
			// 添加最后一批要更新的数据
			if (!updateParams.isEmpty()) {
				sqlList.add(new SqlAndParams(updateSql, updateParams, true));
			}

			// 执行sql
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			for (SqlAndParams sql : sqlList) {
				// Each batch runs under its own TXHandle from TX.notSupported, as in filterFromDb.
				try (TXHandle tx = TX.notSupported()) {
					sql.execute(dbRoute);
				}
			}
			
			//性能埋点
			if (span.isRealtime()) {
				span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
				span.addLocaleTag(SPAN_FILTER, parser.getFormula());
				span.addLocaleTag(SPAN_ORDERBY, parser.getOrderByDbTable());
				// Scan rows counts deserialized rows; pass rows counts those that met the formula.
				span.addLocaleTag(SPAN_SCAN_ROWS, rowsFromTable.size());
				span.addLocaleTag(SPAN_PASS_ROWS, rowCount);

				for (int i = 0; i < sqlList.size(); i++) {
					span.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
				}
			}
		}
	}

	/**
	 * 为过滤的行排序
	 * @param prop
	 * @param parser
	 */
	public void sortFilterRows(EntryProp prop, EntryQueryParser parser) {
		// Assigns filter positions 1, 2, 3 and so on to flagged rows in sort order, writing them
		// to ffilterseq.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "sortFilterRows")) {
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			
			// Work-table sort columns first and fseq as the tie-breaker; with no sort fields the
			// filtered rows keep entry order.
			String orderby = parser.getOrderByTampTable();
			if (StringUtils.isBlank(orderby)) {
				orderby = "fseq";
			} else {
				orderby = orderby + ", " + "fseq";
			}
			
			String updateRowSql = String.format("UPDATE %s "
					+ " SET ffilterseq = ? "
					+ " WHERE fentryid = ? and fentrykey = ? and fpageid = ? ", getTableName());
			
			// 定义参数
			SqlParameter pageParam = new SqlParameter("fpageid", Types.VARCHAR, pageId);
			SqlParameter entryKeyParam = new SqlParameter("fentrykey", Types.VARCHAR, prop.getName());
			
			// Picks at most 5000 live flagged rows that still have ffilterseq 0, so each pass gets
			// the next slice not yet numbered.
			String selectRowSql = String.format(
					"SELECT TOP %s fentryid "
					+" FROM %s  WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisfilter = ? and ffilterseq = ?"
					+" ORDER BY %s", BATCH_SIZE, getTableName(), orderby);

			SqlParameter[] selectRowParams = new SqlParameter[] {
					pageParam,
					entryKeyParam,
					new SqlParameter("fisdel", Types.CHAR, "0"),
					new SqlParameter("fisfilter", Types.CHAR, "1"),
					new SqlParameter("ffilterseq", Types.INTEGER, 0), };

			// 定义sql语句集合
			List<SqlAndParams> sqlList = new ArrayList<>(10);
			//按过滤的顺序构造sql
			int seq = 1;
			// Each pass numbers one slice and writes it at once, because the next SELECT finds the
			// rest only by ffilterseq still being 0. The loop ends on an empty slice, after as
			// many passes as live rows, or once seq exceeds top, which is checked only before each
			// slice. 12,000 matches give slices of 5000, 5000 and 2000, then an empty read with
			// seq at 12001.
			for (int index = 0, rowCount = readEntryRowCount(prop.getName());index < rowCount && seq <= parser.getTop(); index++) {
				//从临时表按序读取批量数据
				List<Object> entryIds = DB.query(dbRoute, selectRowSql, selectRowParams, new ResultSetHandler<List<Object>>() {
					@Override
					public List<Object> handle(ResultSet resultSet) throws Exception {
						List<Object> list = new ArrayList<>(BATCH_SIZE);
						while (resultSet.next()) {
							list.add(isStrPK() ? resultSet.getString(1) : resultSet.getLong(1));
						}
						return list;
					}
				});
				
				// An empty slice means every flagged row has a position.
				if (entryIds.isEmpty()) {
					break;
				}
				
				//构建更新sql和参数
				List<Object[]> updateRowParams = new ArrayList<>(entryIds.size());
				// Positions continue across slices: the first slice gets 1 to 5000, the second
				// starts at 5001.
				for(Object entryId : entryIds){
					//保存排序后的序号到ffilterseq字段中
					SqlParameter[] params = new SqlParameter[] { new SqlParameter("ffilterseq", Types.INTEGER, seq),
							new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entryId),
							entryKeyParam, 
							pageParam };
					updateRowParams.add(params);
					seq++;
				}
				
				//执行更新
				try (TXHandle tx = TX.notSupported()) {
					DB.executeBatch(dbRoute, updateRowSql, updateRowParams);
				}
				
				// Kept only for the batchsize trace tags; the update has already run above.
				sqlList.add(new SqlAndParams(updateRowSql, updateRowParams, true));
			}
			
			 // 性能埋点
            if (span.isRealtime()) {
                span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
                span.addLocaleTag(SPAN_ORDERBY, orderby);
                span.addLocaleTag(SPAN_TOP, parser.getTop());
                // seq - 1 is the number of rows that received a position.
                span.addLocaleTag(SPAN_PASS_ROWS, seq - 1);

                for (int i = 0; i < sqlList.size(); i++) {
                	span.addLocaleTag(SPAN_BATCH_SIZE + i, sqlList.get(i).batchExecuteParams.size());
                }
            }
		}
	}
	
	/**
	 * 获取过滤的行号，获取最大的行号
	 * 
	 * @param entryKey
	 * @return
	 */
	public int readFilterEntryRowCount(String entryKey) {
		// Highest filter position among live flagged rows, which equals the visible row count
		// while positions are contiguous; 0 means no filter is in effect, which appendRows and
		// buildDelUpdateFilterSeq rely on.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readFilterEntryRowCount")) {
			String selectSql = String.format("SELECT TOP 1 ffilterseq FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fisfilter = ? "
					+ " ORDER BY ffilterseq desc", getTableName());
			SqlParameter[] selectParams = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey), new SqlParameter("fisdel", Types.CHAR, "0"),
					new SqlParameter("fisfilter", Types.CHAR, "1"), };

			return DB.query(new DBRoute(dt.getDBRouteKey()), selectSql, selectParams, new ResultSetHandler<Integer>() {
				@Override
				public Integer handle(ResultSet resultSet) throws Exception {
					if (resultSet.next()) {
						return resultSet.getInt(1);
					}
					return 0;
				}
			});
		}
	}


	/**
	 * 读取范围数据
	 * 
	 * @param prop
	 * @param startRowIndex 起始行
	 * @param endRowIndex   结束行
	 * @return
	 */
	public List<TableData> readFilterEntryRows(ICollectionProperty prop, int startRowIndex, int endRowIndex) {
		// Same as readEntryRows but the range is on filter positions; rows outside the filter have
		// ffilterseq 0 and fall below any range starting at index 0 or more, so start 0, end 20
		// returns the first 20 visible rows in filter order.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readFilterEntryRows")) {
			String sql = String.format(
					"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
					+ "  FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? and ffilterseq < ? and fisdel = ? "
					+ " ORDER BY ffilterseq asc", getTableName());
			SqlParameter[] params = new SqlParameter[] {new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()),
					new SqlParameter("fseq1", Types.INTEGER, startRowIndex + 1),
					new SqlParameter("fseq2", Types.INTEGER, endRowIndex + 1),
					new SqlParameter("fisdel", Types.CHAR, "0")};

			return readEntryTableData(sql, params);

		}
	}

	/**
	 * 读取范围数据
	 * 
	 * @param entryKey
	 * @param startRowIndex 起始行
	 * @param endRowIndex   结束行
	 * @return
	 */
	public List<Integer> readFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		// Returns 0-based row indices (fseq - 1) in filter order for the filter-position range,
		// skipping fseq 0; visible rows at fseq 8 then 3 give [7, 2].
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readFilterEntryRowKeys")) {
			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fseq1", Types.INTEGER, startRowIndex + 1),
					new SqlParameter("fseq2", Types.INTEGER, endRowIndex + 1),
					new SqlParameter("fisdel", Types.CHAR, "0") };

			String selSeqSql = String.format("SELECT fseq "
					+ "  FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? and ffilterseq < ? and fisdel = ? "
					+ " ORDER BY ffilterseq asc", getTableName());
			return DB.query(new DBRoute(dt.getDBRouteKey()), selSeqSql, params,
					new ResultSetHandler<List<Integer>>() {
						@Override
						public List<Integer> handle(ResultSet resultSet) throws Exception {
							List<Integer> list = new ArrayList<>(endRowIndex - startRowIndex);
							while (resultSet.next()) {
								Integer seq = resultSet.getInt(1);
								if (seq != null && seq > 0) {
									list.add(seq - 1);
								}
							}
							return list;
						}
					});

		}
	}
	
	/**
	 * Maps 0-based row indices to their filter positions sorted ascending; deleted, missing and
	 * unfiltered rows (ffilterseq 0) are left out, so the result may be shorter than rowIndexs.
	 * buildDelUpdateFilterSeq uses it to find the positions a deletion frees.
	 */
	public List<Integer> readFilterSeqByRowKeys(String entryKey, int[] rowIndexs) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readFilterSeqByRowKeys")) {
			String[] seqArray = new String[rowIndexs.length];
			List<SqlParameter> selSeqParams = new ArrayList<>(rowIndexs.length + 3);
			selSeqParams.add(new SqlParameter("fpageid", Types.VARCHAR, pageId));
			selSeqParams.add(new SqlParameter("fentrykey", Types.VARCHAR, entryKey));
			selSeqParams.add(new SqlParameter("fisdel", Types.CHAR, "0"));
			for (int i = 0; i < rowIndexs.length; i++) {
				seqArray[i] = "?";
				selSeqParams.add(new SqlParameter("fseq" + i, Types.INTEGER, rowIndexs[i] + 1));
			}

			String selSeqSql = String.format("SELECT ffilterseq " + "  FROM %s "
					+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s) order by ffilterseq ",
					getTableName(), StringUtils.join(seqArray, ","));
			return DB.query(new DBRoute(dt.getDBRouteKey()), selSeqSql, selSeqParams.toArray(new SqlParameter[0]),
					new ResultSetHandler<List<Integer>>() {
						@Override
						public List<Integer> handle(ResultSet resultSet) throws Exception {
							List<Integer> list = new ArrayList<>(rowIndexs.length);
							while (resultSet.next()) {
								// getInt returns 0 for SQL NULL, so the > 0 test drops null
								// positions along with unfiltered ones.
								Integer filterSeq = resultSet.getInt(1);
								if (filterSeq != null && filterSeq > 0) {
									list.add(filterSeq);
								}
							}
							return list;
						}
					});

		}
	}

	/**
	 * read rows sort seq
	 * @param entryKey 分录ID
	 * @param rowIndexs 行号
	 * @return 按过滤顺序排列的行序号
	 */
	public List<Integer> readFilterSortByRowKeys(String entryKey, int[] rowIndexs) {
		// Unlike readFilterSeqByRowKeys, returns the 1-based fseq of the given rows, ordered by
		// filter position; rows 2 and 7 with positions 9 and 4 give [8, 3]. Rows outside the
		// filter are kept and come first, since their ffilterseq is 0.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "readFilterSortByRowKeys")) {
			String[] seqArray = new String[rowIndexs.length];
			List<SqlParameter> selSeqParams = new ArrayList<>(rowIndexs.length + 3);
			selSeqParams.add(new SqlParameter("fpageid", Types.VARCHAR, pageId));
			selSeqParams.add(new SqlParameter("fentrykey", Types.VARCHAR, entryKey));
			selSeqParams.add(new SqlParameter("fisdel", Types.CHAR, "0"));
			for (int i = 0; i < rowIndexs.length; i++) {
				seqArray[i] = "?";
				selSeqParams.add(new SqlParameter("fseq" + i, Types.INTEGER, rowIndexs[i] + 1));
			}

			String selSeqSql = String.format("SELECT fseq "
					+ "  FROM %s WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq in (%s) order by ffilterseq ",
					getTableName(), StringUtils.join(seqArray, ","));
			return DB.query(new DBRoute(dt.getDBRouteKey()), selSeqSql, selSeqParams.toArray(new SqlParameter[0]),
					new ResultSetHandler<List<Integer>>() {
						@Override
						public List<Integer> handle(ResultSet resultSet) throws Exception {
							List<Integer> list = new ArrayList<>(rowIndexs.length);
							while (resultSet.next()) {
								Integer filterSeq = resultSet.getInt(1);
								if (filterSeq != null && filterSeq > 0) {
									list.add(filterSeq);
								}
							}
							return list;
						}
					});

		}
	}

	/**
	 * check and fix seq data
	 * @param prop 分录
	 * @return check and fix result
	 * @throws KDException certain error
	 */
	public boolean checkAndFixEntrySeq(ICollectionProperty prop) throws KDException {
		// Renumbers live rows so fseq runs 1..n: rows at 0 go to the end, duplicates are spread
		// out, then gaps are closed.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "checkAndFixEntrySeq")) {
			//读取最大序号和记录条数
			int maxSeq = readMaxSeq(prop.getName());
			int rowCount = readEntryRowCount(prop.getName());
			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());

			// 把fseq = 0的记录放队尾
			int zeroRowCount = fixDupSeq(prop.getName(), 0, maxSeq + 1);
			// Rows with fseq 0 are appended after the current maximum; maxSeq 10 with two such
			// rows gives them 11 and 12, and maxSeq becomes 12.
			maxSeq = maxSeq + zeroRowCount;

			// 获取序号重复的问题
			String dupSql = String
					.format("SELECT fseq, count(fseq) from %s "
							+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
							+ " GROUP BY fseq " 
							+ " HAVING count(fseq) > 1 "
							+ " ORDER BY fseq desc ", getTableName());
			SqlParameter[] dupParams = new SqlParameter[] { 
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()), 
					new SqlParameter("fisdel", Types.CHAR, "0") };
			// Duplicates come from the highest fseq down, so spreading one group only shifts rows
			// above it and lower groups still sit at their listed fseq.
			List<Tuple<Integer, Integer>> dupSeqs = DB.query(dbRoute, dupSql, dupParams,
					new ResultSetHandler<List<Tuple<Integer, Integer>>>() {
						@Override
						public List<Tuple<Integer, Integer>> handle(ResultSet resultSet) throws Exception {
							List<Tuple<Integer, Integer>> list = new ArrayList<>(1);
							while (resultSet.next()) {
								int seq = resultSet.getInt(1);
								int count = resultSet.getInt(2);
								list.add(new Tuple<>(seq, count));
							}
							return list;
						}
					});

			// 处理序号重复的问题，顺移，占位的方式
			if (!dupSeqs.isEmpty()) {
				for (Tuple<Integer, Integer> tuple : dupSeqs) {
					int seq = tuple.item1;
					// fixDupSeq spreads a group of count rows over seq..seq+count-1 after raising
					// everything from seq by count-1; three rows at fseq 4 with maxSeq 10 end as
					// 4, 5, 6 with the old 5..10 at 7..12, so maxSeq grows by 2.
					int count = fixDupSeq(prop.getName(), seq, seq);
					maxSeq = maxSeq + count - 1;
				}
			}

			// 检查丢失序号问题
			if (maxSeq != rowCount) {
				// A maximum still different from the row count means gaps remain, and fixLostSeq
				// closes them.
				fixLostSeq(prop.getName());
			}
			
            if(span.isRealtime()){
				span.addTag(SPAN_DT_NAME, dt.getName());
				span.addTag(SPAN_ENTRY_KEY, prop.getName());
				span.addLocaleTag("rowcount", rowCount);
				span.addLocaleTag("zeroRowCount", zeroRowCount);
				span.addLocaleTag("dupSeqs", dupSeqs);
				span.addLocaleTag("maxSeq", maxSeq);
            }
		}
		
		// Always true when no exception is thrown.
		return true;
	}

	/**
	 * check del entry rows
	 * @param prop 分录
	 * @param delEntryIds del row ids
	 * @return check result
	 */
	public boolean checkEntryDelRows(ICollectionProperty prop, List<Object> delEntryIds) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "checkEntryDelRows")) {
			// Throws when any id in delEntryIds still has a live row in the table, since memory
			// counts it as deleted while the table does not.
			List<SqlAndParams> sqlList = new ArrayList<>(1);

			// 已删除的行，但是序号记录中
			List<String> inStr = new ArrayList<>(delEntryIds.size());
			// Three fixed parameters come first, followed by one per id.
			List<SqlParameter> idParams = new ArrayList<>(delEntryIds.size());
			idParams.add(new SqlParameter("fpageid", Types.VARCHAR, pageId));
			idParams.add(new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()));
			idParams.add(new SqlParameter("fisdel", Types.CHAR, "0"));
			int index = 0;
			for (Object entryId : delEntryIds) {
				inStr.add("?");
				idParams.add(new SqlParameter("fentryid" + index, isStrPK() ? Types.VARCHAR : Types.BIGINT, entryId));

				// 批量处理
				if (idParams.size() > BATCH_SIZE) {
					// A query is closed once the list passes 5000 parameters, that is after 4998
					// ids plus the three fixed ones; parameter names keep counting across queries.
					String checkDelSeq = String.format("SELECT fentryid, fseq from %s "
							+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
							+ " and fentryid in (%s) ", getTableName(),
							StringUtils.join(inStr.toArray(), ", "));
					sqlList.add(new SqlAndParams(checkDelSeq, idParams.toArray(new SqlParameter[0])));

					inStr.clear();
					idParams.clear();
					idParams.add(new SqlParameter("fpageid", Types.VARCHAR, pageId));
					idParams.add(new SqlParameter("fentrykey", Types.VARCHAR, prop.getName()));
					idParams.add(new SqlParameter("fisdel", Types.CHAR, "0"));
					
				}
				index++;
			}

			// The remaining ids, if any, form the last query; an empty delEntryIds builds none and
			// the method returns true.
			if (!inStr.isEmpty()) {
				String checkDelSeq = String.format("SELECT fentryid, fseq from %s "
						+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
						+ " and fentryid in (%s) ", getTableName(),
						StringUtils.join(inStr.toArray(), ", "));

				sqlList.add(new SqlAndParams(checkDelSeq, idParams.toArray(new SqlParameter[0])));
				inStr.clear();
				idParams.clear();
			}

			DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
			for (SqlAndParams sql : sqlList) {
				// Only the fseq column is kept; the first live seq found goes into the error
				// message.
				List<Integer> seqs = DB.query(dbRoute, sql.getSql(), sql.executeParams, new ResultSetHandler<List<Integer>>() {
					@Override
					public List<Integer> handle(ResultSet resultSet) throws Exception {
						List<Integer> list = new ArrayList<>(10);
						while (resultSet.next()) {
							list.add(resultSet.getInt(2));
						}
						return list;
					}
				});

				if (!seqs.isEmpty()) {
					if (span.isRealtime()) {
						span.addTag("entrykey", prop.getName());
						span.addLocaleTag("delEntryIds", delEntryIds);
						span.addLocaleTag("undel.seqs", seqs);
					}
					// The error code is this class's simple name plus .checkSeq.03, and the
					// message names the entry by display name, falling back to its key.
					throw new KDException(new ErrorCode(this.getClass().getSimpleName() + ".checkSeq.03",
							String.format(ResManager.loadKDString("单据体【%1$s】中行号 %2$s 未标记为已删除，但未被加载到数据包，不知产生原因。但如果继续编辑并保存，会自动删除此行，从而导致数据丢失。请放弃本次修改，重新打开单据进行编辑，抱歉。",
									"ModelDataTable_1", BOS_ENTITY_CORE, new Object[0]),
									prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString(), seqs.get(0))));

				}
			}

			return true;
		}
	}

	// region private
	//创建临时表
	private void createTable() {
		// Creates the work table and its six indexes when the table does not exist yet.
		DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
		
		String tableName = getTableName();
        // fbillid and fentryid are varchar(100) for string keys and BIGINT otherwise, each with a
        // default, so the root row, which omits them, gets fentryid ' ' or 0 and fseq 0.
        String sqlCreate = String.format(
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') " +
            "create table %s ("
            + " fpageid           varchar(100)    DEFAULT(' ') not null,"
            + " fentitynumber     varchar(100)    DEFAULT(' ') not null,"
            + " fentrykey         varchar(100)    DEFAULT(' ') not null,"
            + " fbillid           %s,"
            + " fentryid          %s,"
            + " fseq_old          INT             DEFAULT(0)  not null,"
            + " fseq              INT             DEFAULT(0)  not null,"
            + " fdata             NCLOB                       null,"
            + " fdirtyflag        varchar(500)    DEFAULT(' ') null,"
            + " fischanged        CHAR(1)         DEFAULT('0') not null,"
            + " fisnew            CHAR(1)         DEFAULT('0') not null,"
            + " fisdel            CHAR(1)         DEFAULT('0') not null,"
            + " fisload           CHAR(1)         DEFAULT('0') not null,"
            + " fisbatch1         CHAR(1)         DEFAULT('0') not null,"
            + " fisfilter         CHAR(1)         DEFAULT('0') not null,"
			+ " ffilterseq        INT             DEFAULT(0)   not null,"
			+ " forder1           varchar(100)    DEFAULT(' ') null,"
			+ " forder2           varchar(100)    DEFAULT(' ') null,"
			+ " forder3           varchar(100)    DEFAULT(' ') null,"
			+ " fcreatetime       DATETIME                    null) ",
			tableName, tableName,
			isStrPK() ? "varchar(100)    DEFAULT(' ') not null" : "BIGINT          DEFAULT(0) not null",
			isStrPK() ? "varchar(100)    DEFAULT(' ') not null" : "BIGINT          DEFAULT(0) not null");

		// Index names drop the first two characters of the table name, so t_bos_modeldata gives
		// idx_bos_modeldata_pg.
		String idxName = tableName.substring(2);		
		String sqlIdx_page = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = 'idx_%s_pg') "
						+ " create index idx_%s_pg on %s (fpageid ASC)",
				idxName, idxName, tableName);

		String sqlIdx_ekey = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = 'idx_%s_ekey') "
						+ " create index idx_%s_ekey on %s (fentrykey ASC)",
				idxName, idxName, tableName);

		String sqlIdx_eid = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = 'idx_%s_eid') "
						+ " create index idx_%s_eid on %s(fentryid ASC)",
				idxName, idxName, tableName);
		
		String sqlIdx_seq = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = 'idx_%s_seq') "
						+ " create index idx_%s_seq on %s (fseq ASC)",
				idxName, idxName, tableName);
		
		String sqlIdx_filterseq = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = 'idx_%s_flt') "
						+ " create index idx_%s_flt on %s (ffilterseq ASC)",
				idxName, idxName, tableName);
		
		// Composite index over the three columns that the per-row UPDATEs in this class filter on.
		String sqlIdx_filterUn = String.format(
				"IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_INDNAME = 'idx_%s_un') "
						+ " create index idx_%s_un on %s (fentryid ASC, fentrykey ASC, fpageid ASC)",
				idxName, idxName, tableName);

		// The statements run only when exitsTable reports no table, and each also carries its own
		// IF NOT EXISTS guard.
		if (!DB.exitsTable(dbroute, getTableName())) {
			try (TXHandle tx = TX.requiresNew()) {
				try {
					DB.execute(dbroute, sqlCreate);
					DB.execute(dbroute, sqlIdx_page);
					DB.execute(dbroute, sqlIdx_ekey);
					DB.execute(dbroute, sqlIdx_eid);
					DB.execute(dbroute, sqlIdx_seq);
					DB.execute(dbroute, sqlIdx_filterseq);
					DB.execute(dbroute, sqlIdx_filterUn);
				} catch (Throwable error) {
					tx.markRollback();
					throw error;
				}
			}

		}
	}
	
	//修复重复的序号
	private int fixDupSeq(String entryKey, int dupSeq, int seq) {
		// Renumbers the live rows at fseq dupSeq, ordered by entry id, to seq, seq+1 and so on,
		// and returns how many there were, 0 when none.
		String zeroSql = String.format("SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
				+" FROM %s  WHERE fpageid = ? and fentrykey = ? and fseq = ? and fisdel = ? order by fentryid ", getTableName());
		SqlParameter[] zeroParams = new SqlParameter[] {new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey), 
				new SqlParameter("fseq", Types.INTEGER, dupSeq),
				new SqlParameter("fisdel", Types.CHAR, "0") };
		List<TableData> tableDataList = readEntryTableData(zeroSql, zeroParams);
		if (tableDataList.isEmpty()) {
			return tableDataList.size();
		}
		
		List<SqlAndParams> sqlList = new ArrayList<>(10);
		int count = tableDataList.size();
		// For a real duplicate, count-1 free slots are opened by raising every fseq >= dupSeq; the
		// group itself is raised too but then set back by entry id. With dupSeq 0 nothing is
		// shifted, since seq is already past the maximum.
		if (dupSeq != 0) {
			String addSeqSql = String.format("UPDATE %s "
					+ " SET fseq = fseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? ", getTableName());
			
			SqlParameter[] addSqlParams = new SqlParameter[] {new SqlParameter("fseq1", Types.INTEGER, count - 1),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fseq2", Types.INTEGER, dupSeq)};
					
    			
			sqlList.add(new SqlAndParams(addSeqSql, addSqlParams));
		}

    	String updateSeqSql = String.format("UPDATE %s SET fseq = ?"
				+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName()); 
		List<Object[]> updateZeroParams = new ArrayList<>(BATCH_SIZE);
		for(TableData tableData : tableDataList){
			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fseq", Types.INTEGER, seq),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, tableData.getEntryId()) };
			updateZeroParams.add(params);
			
			//分批更新
			if (updateZeroParams.size() >= BATCH_SIZE) {
				// Per-id updates are batched every 5000 rows.
				sqlList.add(new SqlAndParams(updateSeqSql, updateZeroParams, true));
				updateZeroParams = new ArrayList<>(BATCH_SIZE);
			}
			seq++;
		}
    	
		// 添加最后一批要更新的数据
		if (!updateZeroParams.isEmpty()) {
			sqlList.add(new SqlAndParams(updateSeqSql, updateZeroParams, true));
			updateZeroParams = null;
		}

    	//更新序号
		DBRoute dbroute = new DBRoute(dt.getDBRouteKey());
		// The shift runs first, then the per-id updates, under one TXHandle.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				for (SqlAndParams sql : sqlList) {
					sql.execute(dbroute);
				}
			} catch (Throwable error) {
				tx.markRollback();
				throw error;
			}
		}

		return tableDataList.size();
	} 
	
	//修复丢失的序号
	private int fixLostSeq(String entryKey) {
		// Closes gaps in live fseq values and returns the number of missing positions.
		String selSeqSql = String.format("SELECT fentryid, fseq "
				+ " FROM %s "
				+ " WHERE fpageid = ? and fentrykey = ? and fisdel = ? "
				+ " order by fseq desc ", getTableName());
		SqlParameter[] selSeqParams = new SqlParameter[] { 
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey), new SqlParameter("fisdel", Types.CHAR, "0") };

		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		List<Tuple<Integer,Integer>> lostSeqs = DB.query(dbRoute, selSeqSql, selSeqParams, new ResultSetHandler<List<Tuple<Integer,Integer>>>() {
			@Override
			public List<Tuple<Integer,Integer>> handle(ResultSet resultSet) throws Exception {
				List<Tuple<Integer,Integer>> list = new ArrayList<>(10);
				
				// Walks fseq from high to low; a step larger than one records (upper seq, gap
				// size), so 9, 8, 5, 4, 1 records (8, 2) and (4, 2). Only gaps between two rows
				// are seen.
				int preSeq = 0;
				while (resultSet.next()) {
					int seq = resultSet.getInt(2);
					if(preSeq > seq + 1){
						list.add(new Tuple<>(preSeq, preSeq - seq - 1));
					}
					preSeq = seq;
				}
				return list;
			}
		});
		
		// The found gaps are added as a tag on the current trace.
		EntityTracer.addLocaleTag("lostSeqs", lostSeqs);
		
		int lostCount = 0;
		if(lostSeqs.isEmpty()){
			return lostCount;
		}
		
		List<SqlAndParams> sqlList = new ArrayList<>(10);
		// Gaps are closed from the highest down, each lowering every fseq from its upper seq; in
		// the example fseq >= 8 drop by 2 (9, 8 to 7, 6), then fseq >= 4 drop by 2, giving 5, 4,
		// 3, 2, 1.
		for(Tuple<Integer,Integer> tuple : lostSeqs){
			int seq = tuple.item1;
			int count = tuple.item2;
			lostCount += count;
			
			// 顺移序号
			String delSeqSql = String.format("UPDATE %s "
					+ " SET fseq = fseq - ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ?", getTableName());
			
			SqlParameter[] delSeqParams = new SqlParameter[] {
					new SqlParameter("fseq1", Types.INTEGER, count),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fseq2", Types.INTEGER, seq) };

			sqlList.add(new SqlAndParams(delSeqSql, delSeqParams));
		}
		
		try (TXHandle tx = TX.requiresNew()) {
			try {
				for (SqlAndParams sql : sqlList) {
					sql.execute(dbRoute);
				}
			} catch (Throwable error) {
				tx.markRollback();
				throw error;
			}
		}
		
		// Total missing positions, 4 in the example above.
		return lostCount;
	}

	//构建清除临时表的数据sql
	private SqlAndParams buildSqlClearTable() {
		// The %S conversion upper-cases the table name in the SQL text, giving T_BOS_MODELDATA.
		String sql = String.format(" DELETE FROM %S WHERE fpageid = ? ", getTableName());
		SqlParameter[] params = new SqlParameter[] { new SqlParameter("fpageid", Types.VARCHAR, pageId) };
		return new SqlAndParams(sql, params);
	}

    private SqlAndParams buildSqlClearExpireData() {
        // 24 * 3600 * 1000 is 86,400,000 ms, so rows created more than one day ago are removed,
        // from any page.
        String sql = String.format(" DELETE FROM %S WHERE fcreatetime < ? ", getTableName());
        long currTime = KDDateUtils.now().getTime();
        Date expireTime = new Date(currTime - 24 * 3600 * 1000);
        SqlParameter[] params = new SqlParameter[] { new SqlParameter("fcreatetime", Types.DATE, expireTime) };
        return new SqlAndParams(sql, params);
    }

	// 构建Root数据的插入sql
	private SqlAndParams buildSqlInsertRoot(DynamicObject dataEntity) {
		// Serialized with getRootOption, so collection and complex properties are left out.
		String data = DataEntitySerializer.serializerToString(dataEntity, getRootOption());
		String sqlInsertRoot = String.format(
				"INSERT INTO %s "
						+ " (fpageid, fentitynumber, fentrykey, fbillid, fdata,  fcreatetime) " + " VALUES (?,?,?,?,?, ?)",
				getTableName());
		// The root row leaves fentryid and the seq columns at their defaults and is told apart
		// from entry rows by fentrykey equal to the entity name.
		SqlParameter[] paramInsertRoot = new SqlParameter[] {
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentitynumber", Types.VARCHAR, dt.getName()),
				new SqlParameter("fentrykey", Types.VARCHAR, dt.getName()),
				new SqlParameter("fbillid", isStrPK() ? Types.VARCHAR : Types.BIGINT, dataEntity.getPkValue()),
				new SqlParameter("fdata", Types.VARCHAR, data),
				new SqlParameter("fcreatetime", Types.DATE, KDDateUtils.now()) };
		return new SqlAndParams(sqlInsertRoot, paramInsertRoot);
	}
	
	// 构建Root数据的更新sql
	private SqlAndParams buildSqlUpdateRoot(DynamicObject dataEntity, boolean billIdIsStr) {
		String data = DataEntitySerializer.serializerToString(dataEntity, getRootOption());
		// Only fdata of the root row is rewritten.
		String sqlUpdateRoot = String.format("UPDATE %s SET fdata = ? WHERE fpageid = ? and fentrykey = ? ", getTableName());
		SqlParameter[] paramUpdateRoot = new SqlParameter[] {
				new SqlParameter("fdata", Types.VARCHAR, data),
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, dt.getName()) };
		return new SqlAndParams(sqlUpdateRoot, paramUpdateRoot);
	}

	// 构建单据体行数据的插入sql
	private SqlAndParams buildSqlInsertEntryRow(String entryKey, DynamicObject entryRow,
			IDataEntityProperty entryIdProp, IDataEntityProperty seqProp,
			boolean isChanged, boolean isBatch1, int filterSeq, Date currTime) {

		// fbillid comes from the row's parent; a row without a parent stores null.
		Object pkValue = null;
		if (entryRow.getParent() != null)
			pkValue = ((DynamicObject)entryRow.getParent()).getPkValue();
		
		// May generate an id and assign it to the row itself (see getPKValue).
		Object entryId = getPKValue(entryRow, entryIdProp, isStrPK());
		int seq = entryRow.getInt("seq");
		String data = serializerEntryRow(entryRow);
		String dirtyFlag = getDirtyFlag(entryRow, entryIdProp, seqProp);
		
		// Rows not read from the database count as new: fseq_old 0, fisnew 1, fisload 0; loaded
		// rows keep seq in fseq_old and have fisload 1.
		boolean isNew = !entryRow.getDataEntityState().getFromDatabase();

		String sqlInsertEntry = String.format("INSERT INTO %s "
				+ " (fpageid, fentitynumber, fentrykey, fbillid, fentryid,  fseq_old, fseq, fdata,"
				+ " fdirtyflag, fischanged,  fisnew, fisload, fisbatch1, fisfilter, ffilterseq,  fcreatetime)"
				+ "  VALUES (?,?,?,?,?,  ?,?,?,?,?,  ?,?,?,?,?, ?)", getTableName());
		// Sixteen parameters in the same order as the column list; filterSeq > 0 places the row in
		// the filtered view at that position.
		SqlParameter[] paramInsertEntry = new SqlParameter[] {
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentitynumber", Types.VARCHAR, dt.getName()),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
				new SqlParameter("fbillid", isStrPK() ? Types.VARCHAR : Types.BIGINT, pkValue),
				new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entryId),
				new SqlParameter("fseq_old", Types.INTEGER, isNew ? 0 : seq),
				new SqlParameter("fseq", Types.INTEGER, seq), 
				new SqlParameter("fdata", Types.VARCHAR, data),
				new SqlParameter("fdirtyflag", Types.VARCHAR, dirtyFlag),
				new SqlParameter("fischanged", Types.CHAR, isChanged ? "1" : "0"),
				new SqlParameter("fisnew", Types.CHAR, isNew ? "1" : "0"),
				new SqlParameter("fisload", Types.CHAR, isNew ? "0" : "1"),
				new SqlParameter("fisbatch1", Types.CHAR, isBatch1 ? "1" : "0"),
				new SqlParameter("fisfilter", Types.CHAR, filterSeq > 0 ? "1" : "0"),
				new SqlParameter("ffilterseq", Types.INTEGER, filterSeq), 
				new SqlParameter("fcreatetime", Types.DATE, currTime) };
		return new SqlAndParams(sqlInsertEntry, paramInsertEntry);
	}
	
	//构建复制分录表的sql
	private SqlAndParams buildSqlCopyEntry(ICollectionProperty entryProp,
			IDataEntityProperty pkProp, IDataEntityProperty entryIdProp,
			IDataEntityProperty seqProp, Object pkValue){

		// Inserts one row per business entry row of this bill through INSERT ... SELECT from the
		// table named by the item type's alias, taking entry id and seq into both fseq_old and
		// fseq, leaving fdata null and all flags 0. pageId and the names are written into the SQL
		// text; only the bill id is a parameter.
		String sqlCopyEntry = String.format("INSERT INTO %s "
				+ " (fpageid, fentitynumber, fentrykey, fbillid, fentryid, fseq_old, fseq, fcreatetime) "
				+ " SELECT '%s' as fpageid,  '%s' as fentitynumber,  '%s' as fentrykey,  %s as fbillid,  %s as fentryid,  "
				+ " %s as fseq_old,  %s as fseq,  NOW() as fcreatetime  from %s where %s = ? ",
				getTableName(), 
				pageId, 
				dt.getName(), 
				entryProp.getName(), 
				pkProp.getAlias(), 
				entryIdProp.getAlias(),
				seqProp.getAlias(), 
				seqProp.getAlias(), 
				entryProp.getItemType().getAlias(), 
				pkProp.getAlias());
		
		SqlParameter[] paramCopyEntry = new SqlParameter[] { 
				new SqlParameter("fbillid", isStrPK() ? Types.VARCHAR : Types.BIGINT, pkValue) };
		
		return new SqlAndParams(sqlCopyEntry, paramCopyEntry);
	}

	// 构建初始化单据体行数据的更新sql
	private SqlAndParams buildSqlInitUpdateEntryRow(String entryKey, DynamicObject entryRow, IDataEntityProperty entryIdProp) {
		// Fills a row copied by buildSqlCopyEntry, matched by entry id; "{}" is what
		// BitSet.toString gives for an empty set, the same format getDirtyFlag writes.
		Object entityId = getPKValue(entryRow, entryIdProp, isStrPK());
		int seq = entryRow.getInt("seq");
		String data = serializerEntryRow(entryRow);

		String sqlUpdateEntry = String.format("UPDATE %s "
				+ " SET fseq =?, fdata = ?, fdirtyflag = ?, fischanged = ?, fisload = ?, fisbatch1 = ? "
				+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		SqlParameter[] paramUpdateEntry = new SqlParameter[] {
				new SqlParameter("fseq", Types.INTEGER, seq),
				new SqlParameter("fdata", Types.VARCHAR, data),
				new SqlParameter("fdirtyflag", Types.VARCHAR, "{}"),
				new SqlParameter("fischanged", Types.CHAR, "0"),
				new SqlParameter("fisload", Types.CHAR, "1"),
				new SqlParameter("fisbatch1", Types.CHAR, "1"),
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
				new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entityId)};
		return new SqlAndParams(sqlUpdateEntry, paramUpdateEntry);
	}

	// 构建单据体行数据的更新sql
	private SqlAndParams buildSqlUpdateEntryRow(String entryKey, DynamicObject entryRow, IDataEntityProperty entryIdProp,
			IDataEntityProperty seqProp, boolean changed){
		// Unlike the insert, fseq_old and fisbatch1 are left as stored; changed picks the
		// fischanged value.
		Object entityId = getPKValue(entryRow, entryIdProp, isStrPK());
		int seq = entryRow.getInt("seq");
		String data = serializerEntryRow(entryRow);
		String dirtyFlag = getDirtyFlag(entryRow, entryIdProp, seqProp);

		boolean isNew = !entryRow.getDataEntityState().getFromDatabase();

		String sqlUpdateEntry = String.format("UPDATE %s "
				+ " SET fseq =?, fdata = ?, fdirtyflag = ?, fischanged = ?, fisload = ?, fisnew = ? "
				+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
		SqlParameter[] paramUpdateEntry = new SqlParameter[] {
				new SqlParameter("fseq", Types.INTEGER, seq),
				new SqlParameter("fdata", Types.VARCHAR, data),
				new SqlParameter("fdirtyflag", Types.VARCHAR, dirtyFlag),
				new SqlParameter("fischanged", Types.CHAR, changed ? "1" : "0"),
				new SqlParameter("fisload", Types.CHAR, "1"),
				new SqlParameter("fisnew", Types.CHAR, isNew ? "1" : "0"),
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
				new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, entityId)};
		return new SqlAndParams(sqlUpdateEntry, paramUpdateEntry);
	}

	// 获取dirtyFlag
	private String getDirtyFlag(DynamicObject entryRow, IDataEntityProperty pkProp, IDataEntityProperty seqProp) {
		// Drops the primary key and seq bits and stores the set's text; dirty bits {0, 3, 5} with
		// pk ordinal 0 and seq ordinal 3 give "{5}".
		BitSet set = BitSet.valueOf(entryRow.getDataEntityState().getDirtyFlags());
		set.set(pkProp.getOrdinal(), false);
		set.set(seqProp.getOrdinal(), false);
		return set.toString();
	} 
    
	// 构建单据体行数据的更新sql，该方法内部会根据数据对比，获取需要插入删除和更新的数据
	private List<SqlAndParams> buildSqlUpdateEntryRows(DynamicObjectCollection entryRows) {

		// Builds, in order, soft-deletes, fseq closing for deleted runs, fseq opening for rows
		// added in the middle, inserts of added rows and updates of changed rows; later steps use
		// seqs simulated in memory after the earlier ones, so the list must run in this order.
		List<SqlAndParams> ret = new ArrayList<>(8);

		IDataEntityType entryType = entryRows.getDynamicObjectType();
		IDataEntityProperty entryIdProp = entryType.getPrimaryKey();
		IDataEntityProperty seqProp = entryType.getProperties().get("seq");
		String entryKey = entryType.getName();

		// 现有的数据
		List<TableData> tableRows = readEntryTableData(entryKey);
		// Known rows are those with any of batch1, changed, new or deleted set; deleted ones stay
		// in tableRows for the simulation but not in this map. Rows only copied for paging are
		// absent, so they are neither deleted nor updated here.
		Map<Object, TableData> tableRowMap = new LinkedHashMap<Object, TableData>(tableRows.size());
		for(TableData tableData : tableRows ){
			if( !tableData.isDeleted() )
				tableRowMap.put(tableData.getEntryId(), tableData);
			
		}

		// 更新的数据
		Map<Object, DynamicObject> entryRowMap = new LinkedHashMap<>(entryRows.size());
		// getPKValue gives id-less memory rows a new id here, so later lookups on the same rows
		// see that id.
		for (DynamicObject entryRow : entryRows) {
			entryRowMap.put(getPKValue(entryRow, entryIdProp, isStrPK()), entryRow);
		}

		// 新加的数据;key:后面紧随的现有数据，value：新加的数据,顺序排列
		Map<Object, List<DynamicObject>> addRows = new LinkedHashMap<>(4);
		// 新加的数据总行数
		int addRowCount = 0; 
		// oid is the id of the nearest known row after the current one, or "0" while at the tail.
		Object oid = "0";
		// 倒序处理，1）尾部新加数据，key为"0",2）新数据顺序处理
		for (int i = entryRows.size() - 1; i >= 0; i--) {
			// Scanning from the end groups each run of new rows under the known row that follows
			// it, in reverse order; [A, n1, n2, B, n3] with A and B known gives "0" -> [n3] and B
			// -> [n2, n1], with addRowCount 3.
			DynamicObject entryRow = entryRows.get(i);
			Object pkValue = getPKValue(entryRow, entryIdProp, isStrPK());
			if (tableRowMap.containsKey(pkValue)) {
				oid = pkValue;
			} else {
				// 新数据
				List<DynamicObject> list = addRows.get(oid);
				if (list == null) {
					list = new ArrayList<>(8);
					addRows.put(oid, list);
				}
				list.add(entryRow);
				addRowCount++;
			}
		}

		// 删除的数据
		List<TableData> delRows = new ArrayList<>(tableRowMap.size());
		List<Tuple<DynamicObject, TableData>> modifyRows = new ArrayList<>(tableRowMap.size());
		// Known rows still in memory are paired for update; the others were removed in memory and
		// are soft-deleted.
		for (Map.Entry<Object, TableData> entry : tableRowMap.entrySet()) {
			DynamicObject entryRow = entryRowMap.get(entry.getKey());
			if (entryRow != null) {
				// 数据没有删除
				modifyRows.add(new Tuple<>(entryRow, entry.getValue()));
			} else {
				// 数据被删除了
				delRows.add(entry.getValue());
			}
		}

		// 1、批量更新已删除的行数据
		int[] delRowSeqs = new int[delRows.size()];
		List<Object[]> delRowParams = new ArrayList<>(delRows.size());
		for (int i = 0; i < delRows.size(); i++) {
			delRowSeqs[i] = delRows.get(i).getSeq();

			SqlParameter[] params = new SqlParameter[] { new SqlParameter("fisdel", Types.CHAR, "1"),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fentryid", isStrPK() ? Types.VARCHAR : Types.BIGINT, delRows.get(i).getEntryId()) };
			delRowParams.add(params);
		}

		// All removed rows are flagged in one batch by entry id.
		if (!delRowParams.isEmpty()) {
			String delRowSQL = String.format("UPDATE %s SET fisdel = ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fentryid = ?", getTableName());
			ret.add(new SqlAndParams(delRowSQL, delRowParams, true));
		}

		// 2、处理删除的行，因为要保持序号seq连续，删除的行需要把后面的数据顺移-LEN
		// 按顺序排列删除数据，并修改内部数据删除行的序号
		List<int[]> sortDelRowSeqs = getRemoveItems(delRowSeqs);

		// 逆序处理，减少字节更新
		for (int i = sortDelRowSeqs.size() - 1; i >= 0; i--) {
			// Runs are closed from the highest down; deleted fseq 3, 4, 8 give runs [3,2] and
			// [8,1], so fseq >= 9 drop by 1, then fseq >= 5 drop by 2.
			int[] delBatch = sortDelRowSeqs.get(i);
			int startSeq = delBatch[0];
			int len = delBatch[1];

			String delSeqSql = String.format(
					"UPDATE %s "
					+ " SET fseq = fseq - ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ?", getTableName());
            
			SqlParameter[] delSeqParams = new SqlParameter[] {
					new SqlParameter("LEN", Types.INTEGER, len),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fseq", Types.INTEGER, startSeq + len)};
			ret.add(new SqlAndParams(delSeqSql, delSeqParams));

			// 模拟更新内存数据
			for (TableData tableData : tableRows) {
				// The same shift is mirrored on the in-memory seqs so later steps compute
				// positions after the deletes.
				tableData.delRows(startSeq, len);
			}
		}

		entryRows.getRootEntity();
		Date currTime = KDDateUtils.now();

		// 3、处理中间增加的记录 ,逆序处理，ENTRY中根据序号自动重排序，降低字节更新量
		for (Map.Entry<Object, List<DynamicObject>> entry : addRows.entrySet()) {
			// 新加在最后
			if (StringUtils.equals("0", entry.getKey().toString()))
				continue;

			// Groups come in bottom-up order from the reverse scan, so each group opens len slots
			// at its anchor's current seq, moving the anchor and every row after it, and the slots
			// opened earlier lower down are not disturbed.
			TableData tableData = tableRowMap.get(entry.getKey());
			int startSeq = tableData.getSeq();
			int len = entry.getValue().size();

			// 更新SQL
			String addSeqSql = String.format("UPDATE %s "
					+ " SET fseq = fseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? ", getTableName());
			SqlParameter[] addSeqParams = new SqlParameter[] { new SqlParameter("LEN", Types.INTEGER, len),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
					new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fseq", Types.INTEGER, startSeq) };
			ret.add(new SqlAndParams(addSeqSql, addSeqParams));

			// 模拟更新内存数据
			for(TableData tableRow : tableRows){
				// Mirrored in memory so the anchors' seqs reflect every opening made so far.
				tableRow.insertRows(startSeq, len);
			}
		}

		// 4、处理增加的记录
		for (Map.Entry<Object, List<DynamicObject>> entry : addRows.entrySet()) {
			int startSeq = 0;
			List<DynamicObject> list = entry.getValue();
			// Tail rows start after all live rows once deletes and inserts are counted: count -
			// deleted + added - tail + 1, with the count read now, before any statement runs. For
			// 10 live, 2 deleted and 3 added with 1 at the tail this gives 11.
			if (StringUtils.equals("0", entry.getKey().toString())) {
				// 新增数据在最后
				startSeq = readEntryRowCount(entryKey) - delRows.size() + addRowCount - list.size() + 1;
			} else {
				TableData tableData = tableRowMap.get(entry.getKey());
				int len = entry.getValue().size();
				// Middle rows fill the slots just opened before their anchor; anchor B raised from
				// 3 to 5 gives n1 fseq 3 and n2 fseq 4.
				startSeq = tableData.getSeq() - len;
			}

			String addRowSql = null;
			List<Object[]> addRowParams = new ArrayList<>(list.size());
			int addLen = 0;
			// The list holds rows in reverse, so reading it from the end restores their order
			// while seq counts up.
			for (int i = list.size(); i > 0; i--) {
				DynamicObject entryRow = list.get(i - 1);
				// The new seq is written back into the memory row as well.
				entryRow.set("seq", startSeq + addLen);
				SqlAndParams insertRowSql = buildSqlInsertEntryRow(entryKey, entryRow, entryIdProp,
						seqProp, true, false, 0, currTime);
				addRowSql = insertRowSql.getSql();
				addRowParams.add(insertRowSql.getExecuteParams());

				addLen++;
			}
			if (!addRowParams.isEmpty()) {
				ret.add(new SqlAndParams(addRowSql, addRowParams, true));
			}
		}

		// 5、更新修改的数据
		String updateRowSQL = null;
		List<Object[]> updateRowParams = new ArrayList<>(modifyRows.size());
		for (Tuple<DynamicObject, TableData> item : modifyRows) {

			DynamicObject modifyRow = item.item1;
			TableData tableData = item.item2;

			// Skipped when neither the stored row is flagged changed nor the memory row changed,
			// ignoring seq.
			if (!tableData.isChanged() && !isEntryRowChanged(modifyRow, seqProp))
				continue;

			// The row's seq is set to its simulated position so memory and table agree.
			modifyRow.set("seq", item.item2.getSeq());
			SqlAndParams updateSql = buildSqlUpdateEntryRow(entryKey,
					modifyRow, entryIdProp, seqProp, true);

			updateRowSQL = updateSql.getSql();
			updateRowParams.add(updateSql.getExecuteParams());

		}
		if (!updateRowParams.isEmpty()) {
			ret.add(new SqlAndParams(updateRowSQL, updateRowParams, true));
		}

		return ret;
	}

	//构建单据体行数据的重置sql，先删除该单据体的全部数据，再重新插入所有行
	private List<SqlAndParams> buildSqlResetEntry(DynamicObjectCollection entryRows) {
		// Physically deletes all rows of the entry, deleted ones included, then inserts the memory
		// rows renumbered 1..n as changed first-batch rows; an empty collection leaves only the
		// delete.
		List<SqlAndParams> ret = new ArrayList<>(2);

		IDataEntityType entryType = entryRows.getDynamicObjectType();
		IDataEntityProperty entryIdProp = entryType.getPrimaryKey();
		IDataEntityProperty seqProp = entryType.getProperties().get("seq");
		String entryKey = entryType.getName();
		
		String delEntrySQL = String.format("DELETE FROM %s where fpageid = ? and fentrykey = ? ", getTableName());
		SqlParameter[] delEntryParams = new SqlParameter[] {
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey)};
		ret.add(new SqlAndParams(delEntrySQL, delEntryParams));
		

		entryRows.getRootEntity();
		Date currTime = KDDateUtils.now();
		String addRowSql = null;
		List<Object[]> addRowParams = new ArrayList<>(entryRows.size());
		int seq = 1;
		for (DynamicObject entryRow: entryRows) {
			// The renumbered seq is written into the memory row before it is serialized, so fdata
			// and fseq match.
			entryRow.set("seq", seq);
			SqlAndParams insertRowSql = buildSqlInsertEntryRow(entryKey, entryRow, entryIdProp,
					seqProp, true, true, 0, currTime);
			addRowSql = insertRowSql.getSql();
			addRowParams.add(insertRowSql.getExecuteParams());

			seq++;
		}
		if (!addRowParams.isEmpty()) {
			ret.add(new SqlAndParams(addRowSql, addRowParams, true));
		}
		
		return ret;
	}	
	
	//构建批量删除表数据的sql
	private List<SqlAndParams> buildSqlDelEntryRows(String entryKey, int row, int len) {
		// Flags fseq row+1 to row+len as deleted, then lowers every fseq >= row+len+1 by len; the
		// flagged rows keep their old fseq.
		List<SqlAndParams> sqlList = new ArrayList<>(2);
		//批量删除缓存内的数据
		String delEntrySql = String.format("UPDATE %s SET fisdel = ? "
				+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ? and fseq < ?", getTableName());
		SqlParameter[] delEntryParams = new SqlParameter[] {
				new SqlParameter("fisdel", Types.CHAR, "1"),
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey), 
				new SqlParameter("fseq1", Types.INTEGER, row + 1),
				new SqlParameter("fseq2", Types.INTEGER, row + len + 1) };
		sqlList.add(new SqlAndParams(delEntrySql, delEntryParams));
		
		// 保持fseq的有效性，对非要移动的数据进行步长为正负len的数据变化
		String upSeqSql = String.format("UPDATE %s "
				+ " SET fseq = fseq - ? "
				+ " WHERE fpageid = ? and fentrykey = ? and fseq >= ?", getTableName());
		// Starting at row+len+1 leaves the just-flagged rows out of the shift.
		SqlParameter[] upSeqParams = new SqlParameter[] {
				new SqlParameter("fseq1", Types.INTEGER, len),
				new SqlParameter("fpageid", Types.VARCHAR, pageId),
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
				new SqlParameter("fseq2", Types.INTEGER, row + len + 1)};
		sqlList.add(new SqlAndParams(upSeqSql, upSeqParams));
		return sqlList;
	}

    //删除行的ffilterseq序号顺移
    private List<SqlAndParams> buildDelUpdateFilterSeq(String entryKey, int rowIndex, int len) {
        // Expands the range to explicit indices; rowIndex 2, len 3 gives {2, 3, 4}.
        int[] rows = new int[len];
        for (int i = 0; i < len; i++) {
            rows[i] = rowIndex + i;
        }

        return buildDelUpdateFilterSeq(entryKey, rows);
    }
	
	//删除行的ffilterseq序号顺移
	private List<SqlAndParams> buildDelUpdateFilterSeq(String entryKey, int[] delRows) {	
		// Nothing to do when no rows are given or no row is in the filter.
		if (delRows == null || delRows.length == 0 || readFilterEntryRowCount(entryKey) == 0) {
			return new ArrayList<>(0);
		}
		List<Integer> delFilterSeqs = readFilterSeqByRowKeys(entryKey, delRows);
        if (delFilterSeqs.isEmpty()) {
            return new ArrayList<>(0);
        }
		
		// Filter positions of the deleted rows are grouped into runs and closed from the highest
		// down; positions 4, 5, 9 lower ffilterseq >= 10 by 1, then >= 6 by 2. The deleted rows'
		// own positions are not cleared.
		List<int[]> sortDelFilterSeqs = getRemoveItems(delFilterSeqs);
		List<SqlAndParams> sqlList = new ArrayList<>(sortDelFilterSeqs.size());
		
		// 逆序。由大到小
		for (int i = sortDelFilterSeqs.size() - 1; i >= 0; i--) {
			 //减少被删除的和后面紧随的数据ffilterseq序号
			int startSeq = sortDelFilterSeqs.get(i)[0];
			int len = sortDelFilterSeqs.get(i)[1];

			String upSeqSql = String.format("UPDATE %s "
					+ " SET ffilterseq = ffilterseq + ? "
					+ " WHERE fpageid = ? and fentrykey = ? and ffilterseq >= ? ", getTableName());
			SqlParameter[] upSeqParams = new SqlParameter[] {
					new SqlParameter("fseq1", Types.INTEGER, -1 * len),
					new SqlParameter("fpageid", Types.VARCHAR, pageId),
						new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
					new SqlParameter("fseq2", Types.INTEGER, startSeq + len) };
			sqlList.add(new SqlAndParams(upSeqSql, upSeqParams));
		}
		return sqlList;
	}

    //读取某个单据体数據
    private List<TableData> readEntryTableData(String entryKey) {
        // The four-way OR selects rows that were loaded, changed, added or deleted; rows still
        // all-zero from the paged copy are left out.
        String sql = String.format(
        		"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
        				+ "  FROM %s " 
        				+ " WHERE fpageid = ? and fentrykey = ? and (fisbatch1 = ? or fischanged = ? or fisnew = ? or fisdel = ?) "
                        + " ORDER BY fseq asc", getTableName());

        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter("fpageid", Types.VARCHAR, pageId),
                new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
    			new SqlParameter("fisbatch1", Types.CHAR, "1"),
    			new SqlParameter("fischanged", Types.CHAR, "1"),
    			new SqlParameter("fisnew", Types.CHAR, "1"),
    			new SqlParameter("fisdel", Types.CHAR, "1")};
        
    	return readEntryTableData(sql, params);
    }
    
    //读取某个单据体已修改的数據
    private List<TableData> readChangedTableData(String entryKey, EntryQueryParser parser) {
		// Live rows marked changed, in fseq order; filterFromTemp evaluates these in memory, while
		// filterFromDb reads the entity's own tables.
		String sql = String.format(
				"SELECT fentryid, fseq, fdata, fisbatch1, fischanged, fisnew, fisdel "
						+ "  FROM %s " + " WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fischanged = ? "
						+ " ORDER BY fseq asc", getTableName());

        SqlParameter[] params = new SqlParameter[] {
                new SqlParameter("fpageid", Types.VARCHAR, pageId),
    			new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
    			new SqlParameter("fisdel", Types.CHAR, "0"),
    			new SqlParameter("fischanged", Types.CHAR, "1")};
    			
    	return readEntryTableData(sql, params);
    }

    //读取单据体行数据
    private List<TableData> readEntryTableData(String sql , SqlParameter[] params){
	    // The entry id is read as text or long by key type, and the CHAR(1) flags are read with
	    // getBoolean, where "1" gives true.
	    return DB.query(new DBRoute(dt.getDBRouteKey()), sql, params, new ResultSetHandler<List<TableData>>() {
            @Override
            public List<TableData> handle(ResultSet resultSet) throws Exception {
                List<TableData> list = new ArrayList<>(10);
                while (resultSet.next()) {
        			Object entryId  = isStrPK() ? resultSet.getString(1) : resultSet.getLong(1);
        			int seq  = resultSet.getInt("fseq");
        			String data = resultSet.getString("fdata");
                    boolean isBatch1 = resultSet.getBoolean("fisbatch1");
                    boolean isChanged = resultSet.getBoolean("fischanged");
                    boolean isNew = resultSet.getBoolean("fisnew");
                    boolean isDel = resultSet.getBoolean("fisdel");
                    
                    list.add(new TableData(entryId, seq, data, isBatch1, isChanged, isNew, isDel));
                }
                return list;
            }
        });
    }

	//根据序号获取过滤的显示顺序号
	private int readFilterSeq(String entryKey, int rowIndex) {
		// Filter position of the live row at fseq rowIndex+1, or 0 when no such row exists.
		String selectSql = String.format("SELECT ffilterseq "
				+" FROM %s  WHERE fpageid = ? and fentrykey = ? and fisdel = ? and fseq = ? ", getTableName());
		SqlParameter[] selectParams = new SqlParameter[] {
				new SqlParameter("fpageid", Types.VARCHAR, pageId), 
				new SqlParameter("fentrykey", Types.VARCHAR, entryKey),
				new SqlParameter("fisdel", Types.VARCHAR, "0"),
				new SqlParameter("ffilterseq", Types.INTEGER, rowIndex + 1) };

		return DB.query(new DBRoute(dt.getDBRouteKey()), selectSql, selectParams, new ResultSetHandler<Integer>() {
			@Override
			public Integer handle(ResultSet resultSet) throws Exception {
				if (resultSet.next()) {
					return resultSet.getInt(1);
				}
				return 0;
			}
		});
	}
	
	//获取实体的主键ID,如果没有加上主键ID，则主动加上
	private Object getPKValue(DynamicObject dataEntity, IDataEntityProperty pkProp, boolean pkIsStr) {
		// Without a primary key property the row's instance id is returned, as text for string
		// keys; otherwise a new id from genStringId or genGlobalLongId is written into the row and
		// returned, so later calls on that row return the same id.
		Object pkValue = dataEntity.getPkValue();
		if (isEmptyPK(pkValue)) {
			if (pkProp == null) {
				if (pkIsStr) {
					return String.valueOf(dataEntity.getDataEntityState().getInstanceId());
				} else {
					return dataEntity.getDataEntityState().getInstanceId();
				}
			} else {
				pkValue = pkIsStr ? DB.genStringId("") : DB.genGlobalLongId();
				pkProp.setValue(dataEntity, pkValue);
				return pkValue;
			}
		}
		return pkValue;
	}

	/**
	 * Null, blank text and "0" all count as empty, so a long 0 counts too.
	 */
	private boolean isEmptyPK(Object pkValue) {
		if (pkValue == null)
			return true;
		String str = pkValue.toString();
		return StringUtils.isBlank(str) || "0".equals(str);
	}

	/**
	 * Checks in order: dirty fields other than seq, the removed-items flag, then each row of every
	 * child collection recursively with no seq exclusion; a row whose only dirty field is seq
	 * falls through to the later checks.
	 */
	protected static boolean isEntryRowChanged(DynamicObject rowDataEntity, IDataEntityProperty seqProp) {

        // 检查本身是否有修改
        if (rowDataEntity.getLastDirty().length() > 0) {
            
            // Child rows are checked with a null seqProp, so any dirty field of theirs counts.
            if (seqProp == null)
                return true;

            BitSet set = rowDataEntity.getLastDirty();
            
            set.set(seqProp.getOrdinal(), false);

            if (set.length() > 0){
                return true;
            }
        }

        // 检查本身是否有删除
		if (rowDataEntity.getDataEntityState().getRemovedItems() != null
				&& rowDataEntity.getDataEntityState().getRemovedItems())
            return true;

        // 检查所有的孩子
        IDataEntityType entryType = rowDataEntity.getDataEntityType();
		// Child collections are checked only after the row's own checks have found nothing.
		List<ICollectionProperty> properties = entryType.getProperties().getCollectionProperties(false);
        for (ICollectionProperty prop : properties) {
			DynamicObjectCollection cols = (DynamicObjectCollection)prop.getValueFast(rowDataEntity);
            for (DynamicObject row : cols) {
                if (isEntryRowChanged(row, null))
                    return true;
            }
        }

        return false;

    }

	/**
	 * Copies the list into an int array and delegates.
	 */
	protected static ArrayList<int[]> getRemoveItems(List<Integer> rowIndices) {

		int[] rows = new int[rowIndices.size()];
		for (int i = 0; i < rowIndices.size(); i++) {
			rows[i] = rowIndices.get(i);
		}
		return getRemoveItems(rows);
	}

	/**
	 * Sorts a copy and splits it into [start, count] runs of consecutive values; {8, 3, 4} gives
	 * [3,2] and [8,1]. Duplicates join a run and add to its count, so {2, 2, 3} gives [2,3]. Null
	 * or empty input gives an empty list.
	 */
	protected static ArrayList<int[]> getRemoveItems(int[] rowIndices) {

		if (rowIndices == null || rowIndices.length == 0) {
			return new ArrayList<int[]>(0);
		}

		int[] sortedrows = Arrays.copyOf(rowIndices, rowIndices.length);

		// 记录要删除的项
		ArrayList<int[]> ret = new ArrayList<int[]>();

		// Sorting the copy leaves the caller's array order unchanged.
		Arrays.sort(sortedrows);
		int i = 0;

		do {

			int[] removeitem = new int[2];

			removeitem[0] = sortedrows[i];

			// 计算包含几行
			int count = 0;
			int first = 0;
			do {
				count++;
				first = sortedrows[i];
				i++;
			} while (i < sortedrows.length && sortedrows[i] <= first + 1);

			removeitem[1] = count;

			ret.add(removeitem);

		} while (i < sortedrows.length);

		return ret;
	}

	/**
	 * True only when the entry info has a row count above its page size; 120 rows with page size
	 * 50 gives true, and missing info or row count gives false.
	 */
	static boolean isSplitPage(DynamicObject root,String entryKey) {
		EntryInfo entryInfo = root.getDataEntityState().getEntryInfo(entryKey);
		if (entryInfo == null) {
			return false;
		}

		if(entryInfo.getRowCount() == null) {
			return false;
		}

		return entryInfo.getRowCount().intValue() > entryInfo.getPageSize();
	}
	
	/**
	 * Computed once from the main entity's primary key and cached in pkIsStr.
	 */
	private boolean isStrPK(){
		if(pkIsStr == null){
			pkIsStr = dt.getPrimaryKey() instanceof VarcharProp;
		}
		return pkIsStr.booleanValue();
	}

	/**
	 * Built once per instance: collections and complex properties are left out, but locale and
	 * MulBasedataProp properties are always serialized through the binder.
	 */
	private DataEntitySerializerOption getRootOption() {
		if (rootOption == null) {
			rootOption = new DataEntitySerializerOption();
			rootOption.setIncludeComplexProperty(false);
			rootOption.setIncludeCollectionProperty(false);
			rootOption.setIncludeDataEntityState(true);
			rootOption.setDataEntityBinder(new IDataEntityBinder() {
				@Override
				public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
					if (prop instanceof DynamicLocaleProperty) {
						return true;
					} else if (prop instanceof MulBasedataProp) {
						return true;
					}
					return IDataEntityBinder.super.isSerializProperty(prop, option);
				}
			});

		}
		return rootOption;
	}

	/**
	 * Entry rows keep their child collections in fdata but not complex properties.
	 */
	private DataEntitySerializerOption getEntryOption() {
		if (entryOption == null) {
			entryOption = new DataEntitySerializerOption();
			entryOption.setIncludeComplexProperty(false);
			entryOption.setIncludeCollectionProperty(true);
			entryOption.setIncludeDataEntityState(true);
		}
		return entryOption;
	}

	// 单据体行数据序列化
	private String serializerEntryRow(DynamicObject entryRow) {
		// Serializes the single row through the list API and takes its one string.
		List<DynamicObject> cols = new ArrayList<>(1);
		cols.add(entryRow);
		return DataEntitySerializer.serializerToListString(entryRow.getDataEntityType(), cols, getEntryOption())[0];
	}

	/**
	 * 临时表数据
	 */
	public static class TableData {

		/**
		 * One stored row as read by readEntryTableData; seq may be moved in memory by insertRows
		 * and delRows to simulate pending shifts.
		 */
		private Object entryId; // 当前主键
		private int seq; // 当前行号
		private String data; // 数据jsonString
		private boolean batch1; // 数据来源于第一批次加载,单据体默认加载
		private boolean changed; // 是否被修改
		private boolean deleted; // 是否删除
		private boolean added;// 是否新加项

		public TableData(Object entryId, int seq, String data, boolean batch1, boolean changed, boolean added,
				boolean deleted) {
			this.entryId = entryId;
			this.seq = seq;
			this.data = data;
			this.batch1 = batch1;
			this.changed = changed;
			this.added = added;
			this.deleted = deleted;
		}

		public Object getEntryId() { return entryId; }

		public int getSeq() { return seq; }
		
		/**
		 * Mirrors an opening shift: a seq at or after startSeq moves up by len, so insertRows(5,
		 * 2) turns 5 into 7 and leaves 4.
		 */
		public void insertRows(int startSeq, int len){
		    if(seq >= startSeq){
		        seq += len;
		    }
		}
		
		/**
		 * Applied from startSeq rather than startSeq+len; in buildSqlUpdateEntryRows the rows in
		 * [startSeq, startSeq+len) are the ones being deleted, so the kept rows move exactly as
		 * the SQL moves them.
		 */
		public void delRows(int startSeq, int len){
		    if(seq >= startSeq){
		        seq -= len;
		    }
		}

		public String getData() { return data; }

		public boolean isBatch1() { return batch1; }

		public boolean isChanged() { return changed; }

		public boolean isDeleted() { return deleted; }

		public boolean isAdded() { return added; }

	}

	/**
	 * sql和参数结构
	 */
	public static class SqlAndParams {
		/**
		 * Holds either one parameter array or a list of arrays for a batch; execute chooses by
		 * which one is set.
		 */
		private String sql;
		private SqlParameter[] executeParams;
		private List<Object[]> batchExecuteParams;

		public SqlAndParams(String sql, SqlParameter[] executeParams) {
			this.sql = sql;
			this.executeParams = executeParams;
		}

		/**
		 * isBatch only tells this constructor apart from the single-statement one and must be
		 * true.
		 */
		public SqlAndParams(String sql, List<Object[]> batchExecuteParams, boolean isBatch) {
			if (!isBatch) {
				throw new IllegalArgumentException("is batch must be true");
			}
			this.sql = sql;
			this.batchExecuteParams = batchExecuteParams;
		}

		public String getSql() {
			return sql;
		}

		public SqlParameter[] getExecuteParams() {
			return executeParams;
		}

		public List<Object[]> getBatchExecuteParams() {
			return batchExecuteParams;
		}

		/**
		 * Single statements with blank SQL are skipped; batches always run with the list given.
		 */
		public void execute(DBRoute dbRoute) {
			if (batchExecuteParams == null) {
				if (StringUtils.isNotBlank(sql)) {
					DB.execute(dbRoute, sql, executeParams);
				}
			} else {
				DB.executeBatch(dbRoute, sql, batchExecuteParams);
			}
		}
		
		@Override
		public String toString(){
			return sql;
		}
	}

	/**
	 * 单据体行数据的条件和排序解析器
	 * 主要根据查询单据体行号参数EntryQueryParam，解析成可以操作的常用数据对象
	 */
	public static class EntryQueryParser {
		private MainEntityType dt;
		private EntryQueryParam entryQueryParam;
		
		/**
		 * Row cap for filterFromDb's query and sortFilterRows' numbering; stays 100000 unless
		 * setTop is called.
		 */
		private int top = MAX_FILTER_ROWS;
		private List<TCacheSortField> sortFields = new ArrayList<>(1);
		private QFilter qFilter;
		private String formula;

		public EntryQueryParser(MainEntityType dt, EntryQueryParam entryQueryParam) {
			this.dt = dt;
			this.entryQueryParam = entryQueryParam;
		}

		/**
		 * Must run before the getters to fill formula, qFilter and sortFields; with a null entity
		 * type or query param it leaves formula and qFilter null and no sort fields.
		 */
		public void parse(){
			if(dt == null || entryQueryParam == null ){
				return;
			}
			FilterBuilder builder = new FilterBuilder(dt, entryQueryParam.buildFilterCondition());
			String[] filterScripts = builder.buildFilterScript();
			// The first script is kept as the formula for filterFromTemp; the QFilter used by
			// filterFromDb is built only when it is not blank.
			formula = filterScripts[0];
			if (StringUtils.isNotBlank(formula)) {
				builder.buildFilter();
				qFilter = builder.getQFilter();
			}
			
			List<EntrySortItemInfo> entrySortItems = entryQueryParam.getSortItems();
			if (!CollectionUtils.isEmpty(entrySortItems)) {
				// At most three sort items are taken, matching the forder1 to forder3 columns the
				// filter updates write.
				for (int i = 0; i < 3 && i < entrySortItems.size(); i++) {
					EntrySortItemInfo sortItemInfo = entrySortItems.get(i);
					
					String fieldKey = sortItemInfo.getSortColumnName();
					// Field key precedence: real field name, else the sort column name plus the
					// first display property, so column material with display property name gives
					// material.name.
					if (StringUtils.isNotBlank(sortItemInfo.getRealFieldName())) {
						fieldKey = sortItemInfo.getRealFieldName();
					} else {
						if (sortItemInfo.getDisplayProps() != null && sortItemInfo.getDisplayProps().length > 0) {
							fieldKey += "." + sortItemInfo.getDisplayProps()[0];
							
						}
					}

					TCacheSortField sortField = TCacheSortField.create(dt, fieldKey);
					sortField.setSeq(i+1);
					// Sort style 1 means ascending; any other value gives descending.
					boolean isAsc = sortItemInfo.getSortStyle() == 1;
					sortField.setOrder(isAsc ? "ASC" : "DESC");
					sortFields.add(sortField);
				}
			}
		}

		// 获取拼装的过滤条件对象
		public QFilter getQFilter() {
			return qFilter;
		}

		public String getFormula() {
			return formula;
		}

		// 过滤排序字段信息对象列表
		public List<TCacheSortField> getSortFields() {
			return sortFields;
		}

		// 业务库表字段排序全名反回
		public String getOrderByDbTable() {
			// Entity field keys with direction, used in filterFromDb's ORDER BY; empty when there
			// are no sort fields.
			if (sortFields.isEmpty()) {
				return "";
			}
			List<String> fields = new ArrayList<>(sortFields.size());
			for (TCacheSortField sortField : sortFields) {
				fields.add(sortField.getFullFieldKey() + " " + sortField.getOrder());
			}
			return StringUtils.join(fields.toArray(), ", ");
		}

		// 临时表字段排序名返回
		public String getOrderByTampTable() {
			// Same list built from each sort field's getFieldName, used in sortFilterRows' ORDER
			// BY on the work table.
			if (sortFields.isEmpty()) {
				return "";
			}
			List<String> fields = new ArrayList<>(sortFields.size());
			for (TCacheSortField sortField : sortFields) {
				fields.add(sortField.getFieldName() + " " + sortField.getOrder());
			}
			return StringUtils.join(fields.toArray(), ", ");
		}

		// 获取拼装的查询字段
		public String getOrderFields() {
			// Entity field keys joined for filterFromDb's select list, so the sort values can be
			// read from each returned row.
			if (sortFields.isEmpty()) {
				return "";
			}

			List<String> fields = new ArrayList<>(sortFields.size());
			for (TCacheSortField sortField : sortFields) {
				fields.add(sortField.getFullFieldKey());
			}
			return StringUtils.join(fields.toArray(), ", ");
		}
		
		// 过滤行上限
		public void setTop(int top) {
			this.top = top;
		}
		
		public int getTop() {
			return top;
		}
	}
	// endregion
}
