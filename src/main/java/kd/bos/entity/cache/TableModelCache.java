/*
 * Keeps a page's form model, a header object plus its entry rows, in a ModelDataTable temp table.
 * The header and any entry rows already touched stay in memory, and per-page filter state lives in
 * the shared "formmodel" distributed cache. Reads go to memory first, then to the temp table, and
 * for rows whose temp data is blank, to the form's own table; those rows are then written back to
 * the temp table. Row edits (insert, append, delete, swap, move) go to the temp table and are
 * mirrored in an in-memory map keyed by zero-based row index, with each row's seq kept as key + 1.
 * The store methods flush changes and discard the in-memory state, so the next read reloads from
 * the table. initTable flags the page in the distributed cache, and isTableCache and setSaveOption
 * check that flag.
 */
package kd.bos.entity.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.grid.DragEntryRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * One instance serves one page and entity type. Its row and count maps belong to the instance,
 * while filter, sort and query-param values sit in the distributed cache under the page key, so
 * they outlive the instance until initTable or release removes that entry.
 */
public class TableModelCache implements IModelCache {
	// 事件track相关常量
	private static final String TYPE_NAME = "TableCache";
	/**
	 * Event names passed to span.fireEvent after row edits; the SPAN_ constants below are trace
	 * tag keys.
	 */
	private static final String EVENT_ADD = "add";
	private static final String EVENT_INSERT = "insert";
	private static final String EVENT_REMOVE = "remove";
	private static final String EVENT_REMOVEALL = "removeall";
	private static final String SPAN_PAGEID = "pageid";
	private static final String SPAN_DT = "dt";
	private static final String SPAN_DT_NAME = "dt.name";
	private static final String SPAN_PROP = "prop";
	private static final String SPAN_ROOTDATAENTITY = "rootDataEntity";
	private static final String SPAN_ENTRY_ROWS = "entry.rows";
	private static final String SPAN_ROWS_SIZE = "rows.size";
	private static final String SPAN_ROWINDEX = "rowIndex";
	private static final String SPAN_CACHEINDEX = "cacheIndex";

	/**
	 * Shared by every instance; each page's values live under the account-and-page key built by
	 * getCacheType.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("formmodel", new DistributeCacheHAPolicy(true, true));
	private static Log log = LogFactory.getLog(TableModelCache.class);

	/**
	 * Field names inside a page's cache entry; the filter, order-field and query-param names are
	 * prefixed with the entry key and a dot, as in entryKey.filter, while istablecache stands
	 * alone.
	 */
	private static final String CACHE_KEY_ISTABLECACHE = "istablecache";
	private static final String CACHE_KEY_FILTER = "filter";
	private static final String CACHE_KEY_ORDER_FIELDS = "orderfields";
	private static final String CACHE_KEY_QUERYPARAM = "queryParam";

	private String pageId;
	private MainEntityType dt;
	/**
	 * Built lazily by isEntryWithOpids from dt and reused afterwards.
	 */
	private DbMetadataDatabase dbMetadataDatabase;
	/**
	 * Used to fill reference data on the header and on every entry row read here, always after
	 * deserializing or loading.
	 */
	private IRefrencedataProvider refProvide;

	/**
	 * Created on first use by getTable; every temp table read and write in this class goes through
	 * it.
	 */
	private ModelDataTable table;

	// 内存中保存的单据头
	private DynamicObject rootDataEntity;
	// 内存中保存的单据体行数据，与ModelDataTable中Temp表保持同一时刻数据一致，可以区分出新增修改删除，但不保证和数据库Form表一致
	private Map<String, Map<Integer, DynamicObject>> localEntryRowCahe = new HashMap<>();
	/**
	 * Per-entry row counts read from the table. They are removed on any insert, append or delete,
	 * set to 0 by deleteEntryData, and emptied by storeAll and storeEntry.
	 */
	private Map<String, Integer> entryRowCountCahe = new HashMap<>();
	/**
	 * Per-entry maximum seq of the first batch, cached and invalidated the same way as
	 * entryRowCountCahe.
	 */
	private Map<String, Integer> entryBatch1MaxSeqCahe = new HashMap<>(1);

	public TableModelCache(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
		super();
		this.pageId = pageId;
		this.dt = dt;
		this.refProvide = refProvide;
	}

	/**
	 * Builds the temp table wrapper once per instance, on first use.
	 */
	private ModelDataTable getTable() {
		if (table == null)
			table = new ModelDataTable(refProvide, dt, pageId);
		return table;
	}

	/**
	 * Static so callers can test a page without an instance. It is true only when the page entry
	 * holds the string "true" that initTable writes, so a missing or released page gives false.
	 */
	public static boolean isTableCache(String pageId) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "isTableCache")) {
			String type = getCacheType(pageId);
			String val = cache.get(type, CACHE_KEY_ISTABLECACHE);
			if (span.isRealtime()) {
				span.addLocaleTag(SPAN_PAGEID, pageId);
				span.addLocaleTag("isTableCache", val);
			}
			return StringUtils.equals("true", val);
		}
	}

	@Override
	public DynamicObject getRootDataEntity() {
		return getRootDataEntity(true, true);
	}

	/**
	 * Returns the memoized header when present; otherwise it reads the header from the temp table.
	 * A missing header either throws the page-expired error or, with throwError false, returns
	 * null and leaves rootDataEntity null so the next call tries again.
	 */
	private DynamicObject getRootDataEntity(boolean loadRefdata, boolean throwError) {
		if (rootDataEntity != null)
			return rootDataEntity;

		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getRootDataEntity")) {
			span.addTag(SPAN_DT_NAME, dt.getName());
			rootDataEntity = getTable().readRoot();
			if (rootDataEntity == null) {
				if (throwError) {
					KDException e = new KDException(new ErrorCode("bos.pageCacheInvalid",
							ResManager
									.loadKDString(
											"页面未初始化或者已经过期，请重新打开---从缓存读取模型数据失败,键值:%s",
											"RedisModelCache_0", "bos-entity-core",
											new Object[0])),
							new Object[] { pageId + "." + dt.getName() });

					EntityTracer.addLocaleTag(SPAN_PAGEID, pageId);
					EntityTracer.addLocaleTag(SPAN_DT, dt);
					// The explicit throw after throwException makes sure the method ends here
					// either way.
					EntityTracer.throwException(e);
					throw e;
				} else {
					span.addLocaleTag(SPAN_ROOTDATAENTITY, null);
					return null;
				}
			}
			// Reference data is filled only on the read that loads the header; later memoized
			// returns skip this whole block.
			if (loadRefdata)
				refProvide.fillReferenceData(new Object[] { rootDataEntity }, dt);

			// 首次读取时设置单据体集合为未加载
			for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {

				// 多语言，多选基础资料不考虑
				if (prop instanceof DynamicLocaleProperty || prop instanceof MulBasedataProp)
					continue;

				// Every entry collection starts as not loaded in the header's PK snapshots;
				// getEntryRowDataEntities(EntryProp) sets it to loaded once it has read all rows.
				setDataLoaded(prop.getItemType().getAlias(), false);
			}
		}
		return rootDataEntity;
	}

	/**
	 * Sets the loaded flag on the first snapshot whose table name matches, ignoring case. A
	 * missing snapshot set, a null list or no match leaves everything unchanged.
	 */
	private void setDataLoaded(String tableName, boolean isLoaded) {
		if (rootDataEntity.getDataEntityState().getPkSnapshotSet() == null)
			return;
		List<PkSnapshot> snapshots = rootDataEntity.getDataEntityState().getPkSnapshotSet().Snapshots;
		if (snapshots == null)
			return;
		for (PkSnapshot snapshot : snapshots) {
			if (snapshot.TableName.equalsIgnoreCase(tableName)) {
				snapshot.setLoaded(isLoaded);
				break;
			}
		}
	}

	@Override
	public DynamicObject getAll() {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getAll")) {
			span.addTag(SPAN_DT_NAME, dt.getName());
			DynamicObject dataEntity = getRootDataEntity(true, true);
			for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
				// 多语言，多选基础资料不考虑
				if (prop instanceof DynamicLocaleProperty || prop instanceof MulBasedataProp)
					continue;
				// Each full load fills the header's collection in place, so the returned header
				// carries every row. Locale and multi-basedata collections are skipped here, as on
				// the first header read.
				this.getEntryRowDataEntities((EntryProp) prop);
			}
			return dataEntity;
		}
	}

	@Override
	public DynamicObject getEntryRowDataEntity(String entryKey, int rowIndex) {
		// Looks in the local map, then the temp table, then the form table. It returns null when
		// the header can't be read, rowIndex is negative, or the table has no row there. A found
		// row gets seq rowIndex + 1, is parented to the header and is cached under rowIndex, so
		// index 4 is stored as key 4 with seq 5.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntity")) {
			span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
			span.addTag(SPAN_ROWINDEX, String.valueOf(rowIndex));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryKey);
			DynamicObject ret = null;
			// throwError is false, so a missing header yields null here instead of the
			// page-expired error.
			DynamicObject root = getRootDataEntity(true, false);
			if (root == null)
				return null;
			if (rowIndex < 0)
				return null;

			// 内存中读取
			Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(prop.getName());
			if (mapRows == null) {
				mapRows = new HashMap<>();
				// The new map is registered at once so the row read below is cached under this
				// entry's name.
				localEntryRowCahe.put(prop.getName(), mapRows);
			} else if (mapRows.size() > 0) {
				ret = mapRows.get(rowIndex);
			}
			// 临时表读取
			if (ret == null) {
				ModelDataTable.TableData tableData = getTable().readEntryRow(prop, rowIndex);
				if (tableData == null)
					return null;

				// 临时表中无行数据，从Form表读取
				if (StringUtils.isBlank(tableData.getData())) {
					Object[] objs = getTable().readObject(new Object[] { tableData.getEntryId() },
							(DynamicObjectType) prop.getItemType(), 0, 0);
					refProvide.fillReferenceData(objs, prop.getItemType());
					if (objs != null && objs.length > 0) {
						ret = (DynamicObject) objs[0];
						// seq is set before the write-back, so the row written carries rowIndex +
						// 1.
						ret.set("seq", rowIndex + 1);
						// 回写临时表中缺失的单据体行数据
						getTable().updateRowsFromDb(prop, new DynamicObject[] { ret });
					}
				} else {
					DataEntityDeserializerOption option = new DataEntityDeserializerOption();
					option.setIncludeDataEntityState(true);
					// The option includes entity state, so the row's saved state comes back
					// together with its values.
					ret = DataEntitySerializer.deserializerFromListString(prop.getItemType(), tableData.getData(),
							option);
					refProvide.fillReferenceData(new Object[] { ret }, prop.getItemType());
				}
				if (ret != null) {
					ret.set("seq", rowIndex + 1);
					ret.setParent(getRootDataEntity());
					mapRows.put(rowIndex, ret);
				}
			}
			if (span.isRealtime())
				span.addLocaleTag(SPAN_ENTRY_ROWS, ret);
			return ret;
		}
	}

	@Override
	public List<DynamicObject> getEntryRowDataEntities(String entryKey, int startRowIndex, int endRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities")) {
			span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));

			EntryProp prop = (EntryProp) dt.getProperties().get(entryKey);
			// Reads the rows between the two indexes from the temp table; tableDataToEntryRows
			// then resolves blank rows from the form table and merges them with the local map.
			List<ModelDataTable.TableData> tableDatas = getTable().readEntryRows(prop, startRowIndex, endRowIndex);

			List<DynamicObject> entryRows = tableDataToEntryRows(prop, tableDatas);
			span.addLocaleTag(SPAN_ROWS_SIZE, entryRows.size());
			return entryRows;
		}
	}

	// 获取单据体行集合
	@Override
	public DynamicObjectCollection getEntryRowDataEntities(EntryProp prop) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities")) {
			span.addTag(SPAN_DT_NAME, dt.getName() + "." + prop.getName());
			DynamicObject dataEntity = getRootDataEntity();

			DynamicObjectCollection entryRows = (DynamicObjectCollection) prop.getValueFast(dataEntity);
			IDataEntityType itemType = prop.getItemType();
			// Rows are read only while the header's collection is null or empty; a filled
			// collection is returned as it is.
			if (entryRows == null || entryRows.isEmpty()) {
				getTable().checkAndFixEntrySeq(prop);
				List<ModelDataTable.TableData> tableDatas = getTable().readEntryRows(prop);
				List<DynamicObject> rowsFromTable = new ArrayList<>(tableDatas.size());
				String[] strRows = new String[tableDatas.size()];
				for (int i = 0; i < tableDatas.size(); i++)
					strRows[i] = tableDatas.get(i).getData();
				if (!tableDatas.isEmpty()) {
					DataEntityDeserializerOption option = new DataEntityDeserializerOption();
					option.setIncludeDataEntityState(true);
					// The loop below pairs rowsFromTable.get(i) with tableDatas.get(i), so both
					// lists are taken to be in the same order.
					DataEntitySerializer.deserializerFromListString(rowsFromTable, itemType, strRows, option);
				}
				if (!rowsFromTable.isEmpty()) {
					// 先填充引用数据
					refProvide.fillReferenceData(rowsFromTable.toArray(), prop.getItemType());

					Map<Integer, DynamicObject> rowsFromLocal = localEntryRowCahe.get(prop.getName());
					if (rowsFromLocal == null) {
						rowsFromLocal = new HashMap<>();
						localEntryRowCahe.put(prop.getName(), rowsFromLocal);
					}

					List<DynamicObject> batch2 = new ArrayList<>(rowsFromTable.size());
					for (int i = 0; i < tableDatas.size(); i++) {

						ModelDataTable.TableData tableData = tableDatas.get(i);
						int seq = tableDatas.get(i).getSeq();

						// 非第一批且非新增的行收集到batch2
						if (!tableData.isBatch1() && !tableData.isAdded())
							batch2.add(rowsFromTable.get(i));

						// 删除行不加入内存缓存和单据体集合
						if (!tableData.isDeleted()) {
							// A row already in the local map wins over the fresh copy, so unsaved
							// edits survive. Its seq is reset from the table, and seq 7 is stored
							// under key 6. Deleted rows never reach this point.
							DynamicObject entryRow = rowsFromLocal.get(seq - 1);
							if (entryRow == null) {
								entryRow = rowsFromTable.get(i);
								rowsFromLocal.put(seq - 1, entryRow);
							}
							entryRow.set("seq", seq);
							// entryRows is null only when the header holds no value for this
							// collection; in that case rows go into the local map only.
							if (entryRows != null)
								entryRows.add(entryRow);
						}

						// 单据体批量2添加PKSnapshot
						if (!batch2.isEmpty())
							addPkSnapshot(dataEntity, batch2);
					}
				}
				// Compares the loaded rows with the entry PKs the header recorded, and hands any
				// that are missing to the table's deletion check.
				checkDelEntryRows(dataEntity, prop, entryRows);
				// Marks the entry as loaded now that its whole collection is in memory.
				setDataLoaded(itemType.getAlias(), true);
			}
			span.addLocaleTag(SPAN_ENTRY_ROWS, entryRows == null ? null : entryRows.size());
			addCommonTag(span, prop.getName());
			return entryRows;
		}
	}

	@Override
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "filterEntry")) {
			DynamicObject root = getRootDataEntity();
			EntryProp prop = (EntryProp) dt.getProperties().get(entryKey);
			// Stores or clears the entry's filter and sort state, both in the temp table and in
			// the page's distributed cache entry.
			filterSplitEntry(prop, root, queryParam);
		}
	}

	@Override
	public int getFilterEntryRowCount(String entryKey) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRowCount")) {
			// With no stored filter or sort, the count is the plain entry row count.
			if (!isFilter(entryKey))
				return getEntryRowCount(entryKey);

			int rowCount = getTable().readFilterEntryRowCount(entryKey);
			if (span.isRealtime()) {
				span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
				span.addLocaleTag(SPAN_ROWS_SIZE, rowCount);
			}
			return rowCount;
		}
	}

	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRows")) {
			span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));

			// Unfiltered entries fall back to the plain ranged read.
			if (!isFilter(entryKey))
				return getEntryRowDataEntities(entryKey, startRowIndex, endRowIndex).toArray(new DynamicObject[] {});

			EntryProp prop = (EntryProp) dt.getProperties().get(entryKey);
			List<ModelDataTable.TableData> tableDataList = getTable().readFilterEntryRows(prop, startRowIndex,
					endRowIndex);
			List<DynamicObject> entryRows = tableDataToEntryRows(prop, tableDataList);
			span.addLocaleTag(SPAN_ROWS_SIZE, entryRows.size());
			return entryRows.toArray(new DynamicObject[] {});
		}
	}

	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterEntryRows")) {
			span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));

			// When unfiltered, row keys equal row indexes, with the end clamped to the row count:
			// 5 rows, start 2 and end 10 give [2, 3, 4].
			if (!isFilter(entryKey)) {
				int rowCount = getFilterEntryRowCount(entryKey);
				endRowIndex = Math.min(rowCount, endRowIndex);
				List<Integer> rowKeys = new ArrayList<>(endRowIndex - startRowIndex);
				for (int row = startRowIndex; row < endRowIndex; row++)
					rowKeys.add(row);
				return rowKeys;
			}

			List<Integer> tableDataList = getTable().readFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
			span.addLocaleTag(SPAN_ROWS_SIZE, tableDataList.size());
			return tableDataList;
		}
	}

	// 分录按Key获得过滤后的序号
	@Override
	public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterIndexByRowKeys")) {
			// 为空或未过滤直接返回序号
			if (CollectionUtils.isEmpty(rowkeyList) || !isFilter(entryKey))
				return rowkeyList;

			int[] rowIndexs = new int[rowkeyList.size()];
			for (int i = 0; i < rowIndexs.length; i++)
				rowIndexs[i] = rowkeyList.get(i);

			// The table returns 1-based filtered seqs, and each becomes an index, so seq 3 gives
			// 2.
			List<Integer> filterSeqs = getTable().readFilterSeqByRowKeys(entryKey, rowIndexs);
			List<Integer> filterIndexs = new ArrayList<>(filterSeqs.size());
			for (int seq : filterSeqs)
				filterIndexs.add(seq - 1);

			if (span.isRealtime()) {
				span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
				span.addLocaleTag("rowkeyList", rowkeyList);
				span.addLocaleTag("filterIndexs", filterIndexs);
			}

			return filterIndexs;
		}
	}

	// 分录按Key获得过滤排序后的序号
	@Override
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		// Unlike getFilterIndexByRowKeys, this always asks the table, even with no stored filter,
		// and it needs a non-null list.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getFilterSortByRowKeys")) {
			int[] rowIndexs = new int[rowkeyList.size()];
			for (int i = 0; i < rowIndexs.length; i++)
				rowIndexs[i] = rowkeyList.get(i);

			List<Integer> seqs = getTable().readFilterSortByRowKeys(entryKey, rowIndexs);
			List<Integer> indexs = new ArrayList<>(seqs.size());
			for (int seq : seqs)
				indexs.add(seq - 1);

			if (span.isRealtime()) {
				span.addLocaleTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
				span.addLocaleTag("rowkeyList", rowkeyList);
				span.addLocaleTag("indexs", indexs);
			}
			return indexs;
		}
	}

	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		return isFilter(entryKey);
	}

	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		// Reads the page entry and picks out entryKey.queryParam; a blank value gives a new
		// default EntryQueryParam, and anything else is parsed from JSON.
		Map<String, String> cacheVals = cache.getAll(getCacheType(pageId));

		String key_queryparam = entryKey + "." + CACHE_KEY_QUERYPARAM;
		String cacheVal_queryparam = cacheVals.get(key_queryparam);

		if (StringUtils.isBlank(cacheVal_queryparam))
			return new EntryQueryParam();
		else
			return SerializationUtils.fromJsonString(cacheVal_queryparam, EntryQueryParam.class);
	}

	@Override
	public void insertEntryRows(String entryKey, int rowIndex, DynamicObject[] entryRows) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "insertEntryRows")) {
			addCommonTag(span, entryKey);
			span.addTag(SPAN_ROWINDEX, String.valueOf(rowIndex));
			span.addTag(SPAN_ROWS_SIZE, String.valueOf(entryRows.length));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryKey);

			// localEntryRowCahe中行号后面的提升顺序码，localEntryRowCahe加入新增数据
			Map<Integer, DynamicObject> mapRows = upLocaleBeforeInsert(entryKey, rowIndex, entryRows.length);
			DynamicObject parentObj = getRootDataEntity();
			DynamicObjectCollection cols = parentObj.getDynamicObjectCollection(prop);
			int startIndex = rowIndex;
			for (DynamicObject row : entryRows) {
				mapRows.put(startIndex, row);
				row.set("seq", startIndex + 1);
				row.setParent(parentObj);
				// An empty collection is not built up row by row; the next
				// getEntryRowDataEntities(EntryProp) fills it from the table and takes these same
				// objects from the local map by seq.
				if (!cols.isEmpty())
					insertRowToDynamicCollection(cols, startIndex, row);
				startIndex++;
			}
			getTable().insertRows(prop, rowIndex, entryRows);

			// 清空EntryRowCount缓存
			entryRowCountCahe.remove(prop.getName());
			// The first-batch max seq is dropped too, so getMaxSeqInBatch1 reads it again.
			entryBatch1MaxSeqCahe.remove(prop.getName());

			span.addLocaleTag(SPAN_PROP, prop);
			span.fireEvent(EVENT_INSERT);
		}
	}

	@Override
	public void appendEntryRows(String entryKey, DynamicObject[] entryRows) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "appendEntryRows")) {
			addCommonTag(span, entryKey);
			span.addTag(SPAN_ROWS_SIZE, String.valueOf(entryRows.length));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryKey);
			Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(prop.getName());
			if (mapRows == null) {
				mapRows = new HashMap<>(16);
				localEntryRowCahe.put(prop.getName(), mapRows);
			}
			// New rows start at the table's max seq. With max seq 10, two rows are cached under
			// keys 10 and 11 with seq 11 and 12, and no existing key needs to shift.
			int startIndex = getTable().readMaxSeq(entryKey);
			span.addLocaleTag(SPAN_ENTRY_ROWS, entryRowCountCahe.get(entryKey));
			span.addTag(SPAN_CACHEINDEX, String.valueOf(startIndex));

			DynamicObject parentObj = getRootDataEntity();
			DynamicObjectCollection cols = parentObj.getDynamicObjectCollection(prop);
			for (DynamicObject row : entryRows) {
				row.set("seq", startIndex + 1);
				mapRows.put(startIndex, row);
				row.setParent(parentObj);
				if (!cols.isEmpty())
					insertRowToDynamicCollection(cols, startIndex, row);
				startIndex++;
			}
			getTable().appendRows(prop, entryRows);

			// 清空EntryRowCount缓存
			entryRowCountCahe.remove(prop.getName());
			entryBatch1MaxSeqCahe.remove(prop.getName());

			span.addLocaleTag(SPAN_PROP, prop);
			span.fireEvent(EVENT_ADD);
		}
	}

	public void delEntryRow(String entryKey, int rowIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRow")) {
			span.addTag(SPAN_ROWINDEX, String.valueOf(rowIndex));

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryKey);
			// A negative index changes nothing, but the remove event still fires.
			if (rowIndex >= 0) {
				int[] passRowIndices = getTable().checkDelEntryRows(entryKey, new int[] { rowIndex });
				// The table may reject the row; then nothing is removed, no flag is set and no
				// event fires.
				if (passRowIndices.length == 0) {
					span.addLocaleTag("checkDelEntryRows", false);
					return;
				}
				// The flag is set before the table delete; this also reads the header if it is not
				// yet in memory.
				setRemovedItemFlag(true);
				getTable().deleteRows(entryKey, rowIndex, 1);
				DynamicObject root = getRootDataEntity();
				DynamicObjectCollection cols = root.getDynamicObjectCollection(prop);
				// 删除DynamicObjectCollection
				if (!cols.isEmpty())
					delRowFromDynamicCollection(cols, new int[] { rowIndex });
				// localEntryRowCahe中行号后面的提升顺序码，localEntryRowCahe删除掉removeIndexs
				upLocaleAfterDelete(entryKey, rowIndex, 1);
				// 清空EntryRowCount缓存
				entryRowCountCahe.remove(prop.getName());
				entryBatch1MaxSeqCahe.remove(prop.getName());
			}
			addCommonTag(span, entryKey);
			span.addLocaleTag(SPAN_PROP, prop);
			span.fireEvent(EVENT_REMOVE);
		}
	}

	@Override
	public void delEntryRows(String entryKey, int[] rowIndices) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRows")) {
			if (rowIndices.length > 0) {
				span.addLocaleTag(SPAN_ROWINDEX, rowIndices);

				ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryKey);
				// Only rows that pass the table's check are removed from the table, the collection
				// and the local map; the rest stay.
				int[] passRowIndices = getTable().checkDelEntryRows(entryKey, rowIndices);
				getTable().deleteRows(entryKey, passRowIndices);
				DynamicObject root = getRootDataEntity();
				DynamicObjectCollection cols = root.getDynamicObjectCollection(prop);
				if (!cols.isEmpty() && passRowIndices.length > 0)
					delRowFromDynamicCollection(cols, passRowIndices);

				// localEntryRowCahe中行号后面的提升顺序码，localEntryRowCahe删除掉removeIndexs
				ArrayList<int[]> removeItems = ModelDataTable.getRemoveItems(passRowIndices);
				for (int i = removeItems.size() - 1; i >= 0; i--) {
					int startIndex = removeItems.get(i)[0];
					int len = removeItems.get(i)[1];
					upLocaleAfterDelete(entryKey, startIndex, len);
				}
				// Unlike delEntryRow, the flag is set here even when no row passed the check.
				setRemovedItemFlag(true);
				// 清空EntryRowCount缓存
				entryRowCountCahe.remove(prop.getName());
				entryBatch1MaxSeqCahe.remove(prop.getName());

				addCommonTag(span, entryKey);
				span.addLocaleTag(SPAN_PROP, prop);
				span.fireEvent(EVENT_REMOVE);
			}
		}
	}

	@Override
	public void deleteEntryData(String entryKey) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteEntryData")) {
			ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryKey);
			span.addLocaleTag(SPAN_ENTRY_ROWS, getTable().readEntryRowCount(entryKey));
			DynamicObject root = getRootDataEntity();
			// A split-paged entry is loaded in batches, so clearing all of it in one step is
			// refused with an error that asks for batch deletion.
			if (ModelDataTable.isSplitPage(root, prop.getName())) {
				String msg = String.format(ResManager.loadKDString("单据体【%s】行数比较多，是分批加载的，无法一次清理全部分录行，请选择分录行分批删除。",
						"TableModelCache_0", "bos-entity-core", new Object[0]), prop.getDisplayName().toString());
				throw new KDException(new ErrorCode("TableModelCache.deleteEntryData.01", msg), new Object[0]);
			}
			getTable().deleteEntry(entryKey);
			DynamicObjectCollection cols = root.getDynamicObjectCollection(prop);
			if (!cols.isEmpty())
				cols.clear();
			Map<Integer, DynamicObject> entryRows = localEntryRowCahe.get(prop.getName());
			if (entryRows != null)
				entryRows.clear();
			setRemovedItemFlag(true);
			// 设置EntryRowCount缓存
			entryRowCountCahe.put(prop.getName(), 0);
			// Both counts are set to 0 instead of dropped, since the entry is now known to be
			// empty.
			entryBatch1MaxSeqCahe.put(prop.getName(), 0);
			addCommonTag(span, entryKey);
			span.addLocaleTag(SPAN_PROP, prop);
			span.fireEvent(EVENT_REMOVEALL);
		}
	}

	@Override
	public void swapEntryRow(String entryKey, int rowIndex1, int rowIndex2) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "swapEntryRow")) {
			span.addTag("rowIndex1", String.valueOf(rowIndex1));
			span.addTag("rowIndex2", String.valueOf(rowIndex2));
			addCommonTag(span, entryKey);

			ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryKey);
			getTable().swapEntryRow(prop, rowIndex1, rowIndex2);
			// swap RowCache
			Map<Integer, DynamicObject> entryRows = localEntryRowCahe.get(entryKey);
			// Only cached rows are swapped, each taking the other's key and seq. When one row is
			// not in memory, its target key is left empty and will be read from the table later.
			if (entryRows != null) {
				DynamicObject entryRow1 = entryRows.get(rowIndex1);
				DynamicObject entryRow2 = entryRows.get(rowIndex2);
				entryRows.remove(rowIndex1);
				entryRows.remove(rowIndex2);
				if (entryRow1 != null) {
					entryRow1.set("seq", rowIndex2 + 1);
					entryRows.put(rowIndex2, entryRow1);
				}
				if (entryRow2 != null) {
					entryRow2.set("seq", rowIndex1 + 1);
					entryRows.put(rowIndex1, entryRow2);
				}
			}
		}
	}

	@Override
	public void moveEntryBlockRows(String entryKey, int startIndex, int len, int toIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "moveEntryBlockRows")) {
			if (span.isRealtime()) { // 如无跟踪方式，提前跳过
				span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
				span.addTag("startIndex", String.valueOf(startIndex));
				span.addTag("len", String.valueOf(len));
				span.addTag("toIndex", String.valueOf(toIndex));
			}

			// A target inside the moved block is refused: start 2 and len 3 reject toIndex 3 and
			// 4.
			if (toIndex > startIndex && toIndex < startIndex + len) {
				throw new KDException(new ErrorCode("bos.",
						String.format(ResManager.loadKDString("从行%1$s移动%2$s条数据到行%3$s错误，目标行号应大于起始行+移动记录数。",
								"RedisModelCache_2", "bos-entity-core", new Object[0]), startIndex, len, toIndex)),
						new Object[0]);
			}

			getTable().moveEntryBlockRows(entryKey, startIndex, len, toIndex);
			// Move RowCache
			Map<Integer, DynamicObject> entryRows = localEntryRowCahe.get(entryKey);
			if (entryRows != null) {
				// The loops walk a copy while the live map is refilled, so each key is remapped
				// from its old value only and never collides with a key not yet moved.
				Map<Integer, DynamicObject> tempRows = new HashMap<>(entryRows);
				entryRows.clear();
				// 向下移动
				if (toIndex > startIndex) {
					// 移动间隔
					int moveLen = toIndex - startIndex - len + 1;
					// Moving down puts the block's last row at toIndex. With start 2, len 2 and
					// toIndex 6, moveLen is 3, so keys 2 and 3 go to 5 and 6, and keys 4 to 6
					// shift to 2 to 4.
					for (Map.Entry<Integer, DynamicObject> entry : tempRows.entrySet()) {
						int index = entry.getKey();
						if (startIndex <= index && index < startIndex + len)
							entryRows.put(index + moveLen, entry.getValue());
						else if (startIndex + len <= index && index <= toIndex)
							entryRows.put(index - len, entry.getValue());
						else
							entryRows.put(entry.getKey(), entry.getValue());
					}
				} else { // 向上移动 toIndex <= startIndex
					// Moving up puts the block's first row at toIndex. With start 5, len 2 and
					// toIndex 1, moveLen is 4, so keys 5 and 6 go to 1 and 2, and keys 1 to 4
					// shift to 3 to 6.
					int moveLen = startIndex - toIndex;
					for (Map.Entry<Integer, DynamicObject> entry : tempRows.entrySet()) {
						int index = entry.getKey();
						if (startIndex <= index && index < startIndex + len)
							entryRows.put(index - moveLen, entry.getValue());
						else if (toIndex <= index && index < startIndex)
							entryRows.put(index + len, entry.getValue());
						else
							entryRows.put(entry.getKey(), entry.getValue());
					}
				}
				// A moved row takes the seq of its new key, as the table does, so storing it does
				// not write its old place back.
				for (Map.Entry<Integer, DynamicObject> entry : entryRows.entrySet())
					entry.getValue().set("seq", entry.getKey() + 1);
			}
		}
	}

	@Override
	public void moveEntryBlockRows(String entryKey, int[] formIndexs, int toIndex) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "moveEntryBlockRows")) {
			if (span.isRealtime()) { // 如无跟踪方式，提前跳过
				span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
				span.addTag("toIndex", String.valueOf(toIndex));
				span.addLocaleTag("formIndexs", formIndexs);
			}

			// The range covers every source index and the target, with both ends floored at 0. The
			// list DragEntryRow returns is read below as old row keys in their new order, placed
			// from minIndex onward, and the table rewrites that range up to maxIndex + 1.
			int minIndex = toIndex;
			int maxIndex = toIndex;
			for (int i = 0; i < formIndexs.length; i++) {
				minIndex = Math.min(minIndex, formIndexs[i]);
				maxIndex = Math.max(maxIndex, formIndexs[i]);
			}
			minIndex = minIndex < 0 ? 0 : minIndex;
			maxIndex = maxIndex < 0 ? 0 : maxIndex;

			List<Integer> moveAfterRowKeysList = new DragEntryRow().getMoveAfterRowKeysList(formIndexs, toIndex,
					minIndex, maxIndex);
			ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryKey);
			getTable().moveEntryBlockRows(prop, moveAfterRowKeysList, minIndex, maxIndex + 1);
			// Move RowCache
			Map<Integer, DynamicObject> entryRows = localEntryRowCahe.get(entryKey);
			if (entryRows != null) {
				// Every row is fetched by its old key before any place is rewritten, so a write
				// can't overwrite a row that is still to be read.
				List<DynamicObject> moveAfterRowList = new ArrayList<>(moveAfterRowKeysList.size());
				for (int i = 0; i < moveAfterRowKeysList.size(); i++) {
					int index = moveAfterRowKeysList.get(i);
					moveAfterRowList.add(entryRows.get(index));
				}
				// Cached rows are rewritten from minIndex in their new order, and seq is updated
				// to index + 1; a place whose new row is not cached is left empty.
				for (int i = 0; i < moveAfterRowList.size(); i++) {
					int index = minIndex + i;
					DynamicObject entryRow = moveAfterRowList.get(i);
					if (entryRow == null) {
						entryRows.remove(index);
						continue;
					}
					entryRow.set("seq", index + 1);
					entryRows.put(index, entryRow);
				}
			}
		}
	}

	public void initTable(DynamicObject dataEntity) {
		// Removes any earlier page entry, with its stored filters, before flagging the page as
		// table-cached and loading the data into the temp table.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "initTable")) {
			cache.remove(getCacheType(pageId));
			cache.put(getCacheType(pageId), CACHE_KEY_ISTABLECACHE, "true");
			getTable().initTable(dataEntity);
		}
	}

	@Override
	public void storeAll(DynamicObject dataEntity) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeAll")) {
			// 新的单据体行数据覆盖老的
			this.checkEntryInfoStartIndex(dataEntity);
			// checkEntryInfoStartIndex has already thrown if any entry's start row index was above
			// 0, so nothing is written in that case.
			getTable().updateAll(dataEntity);

			// 差异更新删除localEntryRowCahe中未修改的行
			for (Map.Entry<String, Map<Integer, DynamicObject>> localEntryItem : localEntryRowCahe.entrySet()) {
				// A cached row that is the same object now held in the header's collection at its
				// seq is dropped from the map. updateChanged then only receives cached rows that
				// the collection does not hold at that place.
				Map<Integer, DynamicObject> localEntryRows = localEntryItem.getValue();
				ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(localEntryItem.getKey());
				IDataEntityType entryType = prop.getItemType();
				IDataEntityProperty seqProp = entryType.getProperties().get("seq");
				DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection(prop);
				for (DynamicObject entryRow : cols) {
					int rowIndex = entryRow.getInt(seqProp) - 1;
					DynamicObject localRow = localEntryRows.get(rowIndex);
					if (entryRow == localRow)
						localEntryRows.remove(rowIndex);
				}
			}
			getTable().updateChanged(dataEntity, localEntryRowCahe);
			// All in-memory state is discarded, so the next read reloads the header and rows from
			// the temp table.
			rootDataEntity = null;
			localEntryRowCahe = new HashMap<>();
			entryRowCountCahe = new HashMap<>();
			entryBatch1MaxSeqCahe = new HashMap<>(1);
		}
	}

	@Override
	public void storeChanged() {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeChanged")) {
			// Writes the header and the cached rows, then drops them; unlike storeAll, the count
			// caches are kept.
			getTable().updateChanged(rootDataEntity, localEntryRowCahe);
			rootDataEntity = null;
			localEntryRowCahe = new HashMap<>();
		}
	}

	@Override
	public void storeEntry(DynamicObjectCollection cols) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeEntry")) {
			// 新的单据体行数据覆盖老的
			this.checkEntryInfoStartIndex((DynamicObject) cols.getParent());
			getTable().updateRows(cols);
			// Cached rows are dropped under the collection type's name, and counts for all entries
			// are cleared, not just for this one.
			localEntryRowCahe.remove(cols.getDynamicObjectType().getName());
			// 清空EntryRowCount缓存
			entryRowCountCahe.clear();
			entryBatch1MaxSeqCahe.clear();
		}
	}

	@Override
	public void release() {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "release")) {
			// Clears the temp table and the page's distributed entry, then drops the header and
			// sets the row map to null.
			getTable().clear();
			cache.remove(getCacheType(pageId));
			rootDataEntity = null;
			localEntryRowCahe = null;
		}
	}

	public Boolean getRemovedItemFlag() {
		// Reads the header if needed, so on an expired page this throws the page-expired error.
		return getRootDataEntity().getDataEntityState().getRemovedItems();
	}

	@Override
	public void setRemovedItemFlag(Boolean flag) {
		// Only true is recorded, so null or false leaves the header unchanged and the flag can't
		// be cleared here. Setting it also marks position 0 of the header's last-dirty set, which
		// isChanged then sees.
		if (flag != null && flag) {
			getRootDataEntity().getDataEntityState().setRemovedItems(flag);
			getRootDataEntity().getLastDirty().set(0, true);
		}
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowCount")) {
			// Memoized per entry key until an edit or a store clears it; a count of 0 is cached as
			// well.
			Integer count = entryRowCountCahe.get(entryKey);
			if (count == null) {
				count = getTable().readEntryRowCount(entryKey);
				entryRowCountCahe.put(entryKey, count);
			}
			if (span.isRealtime()) {
				span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
				span.addLocaleTag(SPAN_ENTRY_ROWS, count);
			}
			return count;
		}
	}

	public int getMaxSeqInBatch1(String entryKey) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getMaxSeqInBatch1")) {
			Integer maxSeq = entryBatch1MaxSeqCahe.get(entryKey);
			if (maxSeq == null) {
				// Read once from the table and reused until a row edit or a store removes it.
				maxSeq = getTable().readBatch1MaxSeq(entryKey);
				entryBatch1MaxSeqCahe.put(entryKey, maxSeq);
			}
			if (span.isRealtime()) {
				span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
				span.addLocaleTag("batch1.maxSeq", maxSeq);
			}
			return maxSeq;
		}
	}

	@Override
	public boolean isChanged() {
		// Any dirty mark on the header counts as a change. Otherwise each cached row is tested,
		// and rows never read into memory are not checked.
		if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0)
			return true;

		for (Map.Entry<String, Map<Integer, DynamicObject>> entry : localEntryRowCahe.entrySet()) {
			for (Map.Entry<Integer, DynamicObject> entryRow : entry.getValue().entrySet()) {
				DynamicObject rowDataEntity = entryRow.getValue();
				if (ModelDataTable.isEntryRowChanged(rowDataEntity, null))
					return true;
			}
		}
		return false;
	}

	@Override
	public void expireAfter(int timeout) {
		// 不单独设置过期时间
	}

	public void setSaveOption(OperateOption option) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "setSaveOption")) {
			// Does nothing unless initTable has flagged the page.
			if (!isTableCache(pageId))
				return;
			// 传入临时表参数（分批单据体详细信息）
			DynamicObject root = getRootDataEntity();
			for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
				// 无别名的集合属性跳过
				if (StringUtils.isBlank(prop.getItemType().getAlias()))
					continue;

				// Only split-paged entries get parameters: page id, temp table name, entry key and
				// entry PK field. They are set on the option as JSON under orm_formmodeltable_
				// plus the entry alias, and entries without an alias are skipped above.
				if (ModelDataTable.isSplitPage(root, prop.getName())) {
					Map<String, String> entryParams = new HashMap<>(4);
					entryParams.put("pageid", pageId);
					entryParams.put("temptable", getTableName());
					entryParams.put("entrykey", prop.getName());
					entryParams.put("epkfield", getEntryPkField());
					String paramKey = "orm_formmodeltable_" + prop.getItemType().getAlias();
					option.setVariableValue(paramKey, SerializationUtils.toJsonString(entryParams));
					span.addLocaleTag(paramKey, entryParams);
				}
			}
		}
	}

	// 将数据库批量读取的行数据，临时表中读取的行数据对行号进行更新并返回
	private List<DynamicObject> tableDataToEntryRows(EntryProp prop, List<ModelDataTable.TableData> tableDataList) {
		// 读取Form表行数据
		List<Object> entryIds = new ArrayList<>(tableDataList.size());
		// Rows with blank temp data are fetched from the form table in one read by entry id and
		// keyed by PK for the lookup below.
		for (ModelDataTable.TableData tableData : tableDataList) {
			if (StringUtils.isBlank(tableData.getData()))
				entryIds.add(tableData.getEntryId());
		}
		Map<Object, DynamicObject> formDbRows = new HashMap<>(entryIds.size());
		if (!entryIds.isEmpty()) {
			Object[] objs = getTable().readObject(entryIds.toArray(), (DynamicObjectType) prop.getItemType(), 0, 0);
			if (objs != null) {
				for (Object obj : objs)
					formDbRows.put(((DynamicObject) obj).getPkValue(), (DynamicObject) obj);
			}
		}

		// 从临时表读取行数据
		DataEntityDeserializerOption option = new DataEntityDeserializerOption();
		option.setIncludeDataEntityState(true);
		List<DynamicObject> rowsFromTable = new ArrayList<>(tableDataList.size());
		// Keeps the order of tableDataList: each slot is either the form-table row for that entry
		// id or the row deserialized from temp data.
		for (ModelDataTable.TableData tableData : tableDataList) {
			if (StringUtils.isBlank(tableData.getData()))
				rowsFromTable.add(formDbRows.get(tableData.getEntryId()));
			else
				rowsFromTable.add(DataEntitySerializer.deserializerFromListString(prop.getItemType(),
						tableData.getData(), option));
		}
		// 从ModelDataTable中获得的数据，设置parent
		DynamicObject parentObj = getRootDataEntity();
		for (DynamicObject dataEntity : rowsFromTable)
			dataEntity.setParent(parentObj);

		// 先填充引用数据
		refProvide.fillReferenceData(rowsFromTable.toArray(new Object[rowsFromTable.size()]), prop.getItemType());

		Map<Integer, DynamicObject> rowsFromLocal = localEntryRowCahe.get(prop.getName());
		if (rowsFromLocal == null) {
			rowsFromLocal = new HashMap<>();
			localEntryRowCahe.put(prop.getName(), rowsFromLocal);
		}
		List<DynamicObject> entryRows = new ArrayList<>(tableDataList.size());

		// Same merge as the full load: a local row wins, and the seq comes from the table, so seq
		// 4 is cached under key 3.
		for (int i = 0; i < tableDataList.size(); i++) {
			int seq = tableDataList.get(i).getSeq();
			DynamicObject entryRow = rowsFromLocal.get(seq - 1);
			// 内存中已有的行优先使用
			if (entryRow == null) {
				entryRow = rowsFromTable.get(i);
				rowsFromLocal.put(seq - 1, entryRow);
			}
			entryRow.set("seq", seq);
			entryRows.add(entryRow);
		}

		// 回写临时表中缺失的单据体行数据
		if (!formDbRows.isEmpty())
			getTable().updateRowsFromDb(prop, formDbRows.values().toArray(new DynamicObject[0]));
		return entryRows;
	}

	// localEntryRowCahe中行号后面的提升顺序码，localEntryRowCahe加入新增数据
	private Map<Integer, DynamicObject> upLocaleBeforeInsert(String entryKey, int rowIndex, int length) {
		Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(entryKey);
		if (mapRows == null) {
			mapRows = new HashMap<>(16);
			localEntryRowCahe.put(entryKey, mapRows);
		}
		// The map is copied, cleared and refilled, so each key is remapped from its old value only
		// and shifted keys never collide with keys not yet moved.
		Map<Integer, DynamicObject> tempMap = new HashMap<>(mapRows);
		mapRows.clear();
		for (Map.Entry<Integer, DynamicObject> entry : tempMap.entrySet()) {
			if (entry.getKey() < rowIndex)
				mapRows.put(entry.getKey(), entry.getValue());
			else {
				int row = entry.getKey() + length;
				DynamicObject entryRow = entry.getValue();
				entryRow.set("seq", row + 1);
				mapRows.put(row, entry.getValue());
			}
		}
		return mapRows;
	}

	// localEntryRowCahe中行号后面的提升顺序码，localEntryRowCahe删除掉removeIndexs
	private Map<Integer, DynamicObject> upLocaleAfterDelete(String entryKey, int rowIndex, int length) {
		Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(entryKey);
		if (mapRows == null) {
			mapRows = new HashMap<>(16);
			localEntryRowCahe.put(entryKey, mapRows);
		}
		// The deleted keys are dropped first, then keys above the run move down by its length.
		// Keys {0, 2, 3, 5} with rowIndex 2 and length 2 become {0, 3}, and the old row 5 now has
		// seq 4.
		Map<Integer, DynamicObject> tempMap = new HashMap<>(mapRows);
		for (int i = 0; i < length; i++)
			tempMap.remove(rowIndex + i);
		mapRows.clear();
		for (Map.Entry<Integer, DynamicObject> entry : tempMap.entrySet()) {
			if (entry.getKey() < rowIndex)
				mapRows.put(entry.getKey(), entry.getValue());
			else {
				int row = entry.getKey() - length;
				DynamicObject entryRow = entry.getValue();
				entryRow.set("seq", row + 1);
				mapRows.put(row, entry.getValue());
			}
		}
		return mapRows;
	}

	/**
	 * Merges the PK snapshots of the given entry rows into the header's snapshot set, table by
	 * table. An empty list or a header without a snapshot set changes nothing.
	 */
	private void addPkSnapshot(DynamicObject rootDataEntity, List<DynamicObject> entryRows) {
		if (entryRows.isEmpty())
			return;

		PkSnapshotSet rootSnapshotSet = rootDataEntity.getDataEntityState().getPkSnapshotSet();
		if (rootSnapshotSet == null)
			return;

		Map<String, PkSnapshot> rootSnapshotMap = new HashMap<>(rootSnapshotSet.Snapshots.size());
		for (PkSnapshot pkSnapshot : rootSnapshotSet.Snapshots)
			rootSnapshotMap.put(pkSnapshot.TableName, pkSnapshot);
		// 已收集的分录主键
		Set<Object> entryOids = null;

		// 从Root中获取分录已经收集的分录主键集合
		String entryTable = entryRows.get(0).getDynamicObjectType().getAlias();
		// Seeds the seen-PK set with the Oids the header already lists for the entry table, using
		// the first row's alias. Within one call, a row already listed there or earlier in the
		// list is skipped.
		PkSnapshot entrySnapshot = rootSnapshotMap.get(entryTable);
		if (entrySnapshot == null)
			entryOids = new HashSet<>(0);
		else {
			entryOids = new HashSet<>(entrySnapshot.Oids.length);
			for (Object oid : entrySnapshot.Oids)
				entryOids.add(oid);
		}
		for (DynamicObject entryRow : entryRows) {
			PkSnapshotSet entrySnapshotSet = entryRow.getDataEntityState().getPkSnapshotSet();
			if (entrySnapshotSet == null)
				continue;
			Object entryId = entryRow.getPkValue();
			// 根据行主键，避免重复收集
			if (!entryOids.add(entryId))
				continue;

			// Tables the header already has get the row's Oids and Opids appended. A new table
			// gets a copy marked loaded, which is added to both the set and the lookup map so
			// later rows append to it.
			for (PkSnapshot fromEntryPkSnapshot : entrySnapshotSet.Snapshots) {
				PkSnapshot fromRootSnapshot = rootSnapshotMap.get(fromEntryPkSnapshot.TableName);
				// 已经收集的，追加
				if (fromRootSnapshot != null)
					margePkSnapshot(fromRootSnapshot, fromEntryPkSnapshot, entryRow);
				else {
					fromRootSnapshot = copyPkSnapshot(fromEntryPkSnapshot, entryRow);
					rootSnapshotSet.Snapshots.add(fromRootSnapshot);
					rootSnapshotMap.put(fromEntryPkSnapshot.TableName, fromRootSnapshot);
				}
			}
		}
	}

	private void margePkSnapshot(PkSnapshot fromRootSnapshot, PkSnapshot fromEntryPkSnapshot, DynamicObject entryRow) {
		// Oids are appended in order, so [1, 2] plus [3] gives [1, 2, 3]; Opids follow through
		// copyOpids.
		fromRootSnapshot.Oids = copyArrays(fromRootSnapshot.Oids, fromEntryPkSnapshot.Oids);
		fromRootSnapshot.Opids = copyOpids(fromRootSnapshot, fromEntryPkSnapshot, entryRow);
	}

	private PkSnapshot copyPkSnapshot(PkSnapshot fromEntryPkSnapshot, DynamicObject entryRow) {
		PkSnapshot fromRootSnapshot = new PkSnapshot();
		fromRootSnapshot.TableName = fromEntryPkSnapshot.TableName;
		fromRootSnapshot.Oids = copyArrays(null, fromEntryPkSnapshot.Oids);
		fromRootSnapshot.Opids = copyOpids(fromRootSnapshot, fromEntryPkSnapshot, entryRow);
		fromRootSnapshot.setLoaded(true);
		return fromRootSnapshot;
	}

	private Object[] copyOpids(PkSnapshot fromRootSnapshot, PkSnapshot fromEntryPkSnapshot, DynamicObject entryRow) {
		// 分录没有主键时直接返回
		if (fromEntryPkSnapshot.Oids == null)
			return fromRootSnapshot.Opids;
		// 表不是分录下的子分录，保留原Opids
		if (!isEntryWithOpids(fromEntryPkSnapshot.TableName))
			return fromRootSnapshot == null ? null : fromRootSnapshot.Opids;

		// When the row's snapshot has no Opids, each Oid is paired with the entry row's own PK, so
		// 3 Oids give [id, id, id], appended after any Opids the header already holds.
		Object[] opidsFromEntry = null;
		if (fromEntryPkSnapshot.Opids != null)
			opidsFromEntry = fromEntryPkSnapshot.Opids;
		else {
			// 没有Opids时使用分录行主键填充
			opidsFromEntry = new Object[fromEntryPkSnapshot.Oids.length];
			Object entryId = entryRow.getPkValue();
			for (int i = 0; i < fromEntryPkSnapshot.Oids.length; i++)
				opidsFromEntry[i] = entryId;
		}
		return copyArrays(fromRootSnapshot == null ? null : fromRootSnapshot.Opids, opidsFromEntry);
	}

	private boolean isEntryWithOpids(String tableName) {
		// The table metadata is built from dt once, through a RefObject out parameter, and reused
		// by later calls.
		if (dbMetadataDatabase == null) {
			RefObject<DbMetadataDatabase> tempRefDb = new RefObject<>(dbMetadataDatabase);
			DataEntityTypeMap.Build(dt, tempRefDb);
			dbMetadataDatabase = tempRefDb.argvalue;
		}
		// An unknown table name gives false; a known table passes only if it sits two parent
		// levels down and maps to an entry type.
		DbMetadataTable table = dbMetadataDatabase.getTables().get(tableName);
		return table != null && table.getParentRelation() != null && // 表有父关系
				table.getParentRelation().getParentTable().getParentRelation() != null && // 父表也有父关系
				table.getDataEntityTypeMap().getDataEntityType() instanceof IEntryType; // 分录类型
	}

	/**
	 * Always returns a new array, even when one side is null, and returns null only when both
	 * sides are null.
	 */
	private Object[] copyArrays(Object[] arr1, Object[] arr2) {
		if (arr1 == null && arr2 == null)
			return null;
		if (arr1 == null)
			return Arrays.copyOf(arr2, arr2.length);
		if (arr2 == null)
			return Arrays.copyOf(arr1, arr1.length);
		Object[] arr3 = Arrays.copyOf(arr1, arr1.length + arr2.length);
		for (int i = 0; i < arr2.length; i++)
			arr3[arr1.length + i] = arr2[i];
		return arr3;
	}

	private void checkEntryInfoStartIndex(DynamicObject root) {
		// Runs before storeAll and storeEntry write anything. A root that is null or has no entry
		// infos passes; any entry with a start row index above 0 aborts with an error naming the
		// entry by display name, or by key when there is none.
		if (root == null)
			return;
		if (root.getDataEntityState().getEntryInfos() == null)
			return;
		for (Map.Entry<String, EntryInfo> entry : root.getDataEntityState().getEntryInfos().entrySet()) {
			EntryInfo entryInfo = entry.getValue();
			// startIndex非0说明执行过翻页操作
			if (entryInfo.getStartRowIndex() > 0) {
				IDataEntityProperty prop = dt.getProperty(entry.getKey());
				throw new KDException(
						new ErrorCode(this.getClass().getSimpleName() + ".checkSeq.03",
								String.format(
										ResManager.loadKDString(
												"单据体【%s】执行了翻页操作，不知是什么地方做了翻页。但如果继续编辑并保存，会自动删除第一批所有分录行，从而导致数据丢失。请放弃本次修改，重新打开单据进行编辑，抱歉。",
												"RedisModelCache_4", "bos-entity-core", new Object[0]),
										prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString())),
						new Object[0]);
			}
		}
	}

	private void checkDelEntryRows(DynamicObject root, EntryProp entryProp, DynamicObjectCollection entryRows) {
		// Lists each PK recorded in the header's snapshot for this entry table (matched ignoring
		// case) that the loaded rows no longer contain. Oids [1, 2, 3] with rows 1 and 3 hand [2]
		// to the table check; a missing snapshot set, no matching snapshot or null Oids means no
		// check.
		PkSnapshotSet rootSnapshotSet = root.getDataEntityState().getPkSnapshotSet();
		if (rootSnapshotSet == null)
			return;

		PkSnapshot entryPkSnapshot = null;
		String tableName = entryProp.getDynamicCollectionItemPropertyType().getAlias();
		for (PkSnapshot pkSnapshot : rootSnapshotSet.Snapshots) {
			if (StringUtils.equalsIgnoreCase(pkSnapshot.TableName, tableName)) {
				entryPkSnapshot = pkSnapshot;
				break;
			}
		}

		if (entryPkSnapshot == null || entryPkSnapshot.Oids == null)
			return;

		Set<Object> entryids = new HashSet<>(entryRows.size());
		for (DynamicObject entryRow : entryRows)
			entryids.add(entryRow.getPkValue());
		List<Object> delEntryIds = new ArrayList<>(entryPkSnapshot.Oids.length);
		for (Object oid : entryPkSnapshot.Oids) {
			if (!entryids.contains(oid))
				delEntryIds.add(oid);
		}
		if (!delEntryIds.isEmpty())
			getTable().checkEntryDelRows(entryProp, delEntryIds);
	}

	private boolean isFilter(String entryKey) {
		// An entry counts as filtered when its stored filter or order-field value is non-blank;
		// filterSplitEntry writes both, and initTable and release remove them with the page entry.
		Map<String, String> cacheVals = cache.getAll(getCacheType(pageId));

		String key_filter = entryKey + "." + CACHE_KEY_FILTER;
		String cacheVal_filter = cacheVals.get(key_filter);

		String key_orderfields = entryKey + "." + CACHE_KEY_ORDER_FIELDS;
		String cacheVal_orderfields = cacheVals.get(key_orderfields);

		return StringUtils.isNotBlank(cacheVal_filter) || StringUtils.isNotBlank(cacheVal_orderfields);
	}

	private void filterSplitEntry(EntryProp prop, DynamicObject rootDataEntity, EntryQueryParam queryParam) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "filterSplitEntry")) {
			span.addTag(SPAN_DT_NAME, prop.getName());
			Map<String, String> cacheVals = cache.getAll(getCacheType(pageId));

			String key_filter = prop.getName() + "." + CACHE_KEY_FILTER;
			String cacheVal_filter = cacheVals.get(key_filter);

			String key_orderfields = prop.getName() + "." + CACHE_KEY_ORDER_FIELDS;
			String cacheVal_orderfields = cacheVals.get(key_orderfields);

			String key_queryparam = prop.getName() + "." + CACHE_KEY_QUERYPARAM;

			ModelDataTable.EntryQueryParser parser = new ModelDataTable.EntryQueryParser(dt, queryParam);
			parser.setTop(ModelDataTable.getMaxFilterRows());
			parser.parse();

			// 清空条件，清空排序
			if (StringUtils.isBlank(parser.getFormula()) && parser.getSortFields().isEmpty()) {
				// Clearing: old filtered rows are reset only when something was stored, and all
				// three keys are written as empty strings, which isFilter reads as not filtered.
				if (StringUtils.isNotBlank(cacheVal_filter) || StringUtils.isNotBlank(cacheVal_orderfields))
					getTable().resetFilterRows(prop);
				Map<String, String> map = new HashMap<>(2);
				map.put(key_filter, "");
				map.put(key_orderfields, "");
				map.put(key_queryparam, "");
				cache.put(getCacheType(pageId), map);
				return;
			} else {
				// Rebuilding: old rows are reset, matches are read from the form table given the
				// header's PK and then from the temp table, and the result is sorted. The formula,
				// order clause and JSON query param are stored so that isFilter and
				// getEntryQueryParam see them.
				getTable().resetFilterRows(prop);
				getTable().filterFromDb(prop, rootDataEntity.getPkValue(), parser);
				getTable().filterFromTemp(prop, parser);
				getTable().sortFilterRows(prop, parser);
				Map<String, String> map = new HashMap<>(2);
				map.put(key_filter, parser.getFormula());
				map.put(key_orderfields, parser.getOrderByDbTable());
				map.put(key_queryparam, SerializationUtils.toJsonString(queryParam));
				cache.put(getCacheType(pageId), map);
			}
		}
	}

	// 根据序号，插入前面连续序号的位置
	private void insertRowToDynamicCollection(DynamicObjectCollection cols, int row, DynamicObject entryRow) {
		// The collection holds loaded rows only, so seqs can skip. Scanning back from position
		// row, the new row goes right after the first earlier element whose seq is below row + 1.
		// With seqs [1, 2, 5, 6] and row 3, position 1 (seq 2) matches, and the row lands at
		// position 2.
		IDataEntityProperty seqProp = cols.getDynamicObjectType().getProperty("seq");
		boolean success = false;
		for (int index = row; index >= 0; index--) {
			// 序号可能跳号，行号需限制在cols.size()的范围以内
			if (index < cols.size()) {
				int seq = (int) seqProp.getValueFast(cols.get(index));
				if (seq < row + 1 && index < row) {
					cols.add(index + 1, entryRow);
					success = true;
					break;
				}
			}
		}
		// When no earlier element has a smaller seq, the row goes before every loaded row.
		if (!success)
			cols.add(0, entryRow);
	}

	// 从单据体集合收集序号,注意删除行有可能不在DynamicObjectCollection是没有加载的一批，也有可能是重复删除
	private void delRowFromDynamicCollection(DynamicObjectCollection cols, int[] rows) {
		// 序号需要+1
		Set<Integer> delSeqs = new HashSet<>(rows.length);
		// Matches by seq, not by position. With rows [1, 3], seqs 2 and 4 are removed wherever
		// they sit at or below position 3. The scan runs backward so a removal never moves a
		// position still to be checked, and rows must be non-empty, which both callers ensure.
		for (int row : rows)
			delSeqs.add(row + 1);
		// 排序，用于搜索的最大值
		int[] sorted_rows = Arrays.copyOf(rows, rows.length);
		Arrays.sort(sorted_rows);
		IDataEntityProperty seqProp = cols.getDynamicObjectType().getProperty("seq");
		for (int index = sorted_rows[sorted_rows.length - 1]; index >= 0; index--) {
			// 行号序号跳号有可能，删除的行号的值要限制在cols.size()的范围以内
			if (index < cols.size()) {
				int seq = (int) seqProp.getValueFast(cols.get(index));
				if (delSeqs.remove(seq))
					cols.remove(index);
			}
			// 提前跳出
			if (delSeqs.isEmpty())
				break;
		}
	}

	private static String getCacheType(String pageId) {
		// Account id and page id joined around the fixed middle part, as in
		// acct.tablemodelcache.page.
		return String.format("%s.tablemodelcache.%s", CacheKeyUtil.getAcctId(), pageId);
	}

	private String getTableName() {
		return getTable().getTableName();
	}

	private String getEntryPkField() {
		return getTable().getEntryPkField();
	}

	private void addCommonTag(EntityTraceSpan span, String entryKey) {
		// With no entry key, only the entity name is tagged.
		if (StringUtils.isNotEmpty(entryKey))
			span.addTag(SPAN_DT_NAME, dt.getName() + "." + entryKey);
		else
			span.addTag(SPAN_DT_NAME, dt.getName());
		span.addLocaleTag(SPAN_ROOTDATAENTITY, rootDataEntity);
		span.addLocaleTag(SPAN_DT, dt);
	}
}
