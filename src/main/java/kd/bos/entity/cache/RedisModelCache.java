/*
 * Keeps one form page's data model in a distributed cache, with the header serialized as a single
 * string under a root key and each collection property serialized as a list of row strings under
 * its own key. Reads are lazy: the root is deserialized on first use and held in rootDataEntity,
 * while single entry rows are fetched by cache-list index and tracked in localEntryRowCahe.
 * storeChanged writes back the dirty root and changed rows, then drops that local state. Row
 * mutations first flush the entry's pending row changes, then edit the cached list in place and
 * discard the cached row count. A per-page flag key in the formmodel cache selects the normal or
 * big-object cache; storeAll and the other store paths create it, and the read paths fail without
 * it.
 */
package kd.bos.entity.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntityDeserializerOption;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.EntryFilterHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * RedisCache实现的模型数据缓存，主要实现事务表单的实体数据在缓存中的存储。
 * <p>
 * 需要指定在Redis中的cache名字为formmodel.
 * 
 * <pre>
 * 1、单据头和单据体复杂类型属性作为单独的key缓存；
 * 2、多语言字段和多基础资料字段继续放在单据头对象中；
 * </pre>
 * 
 *
 */
@SdkPublic
public class RedisModelCache implements IModelCache {

	/**
	 * Trace span type used by every span this class creates.
	 */
	private final static String TYPE_NAME = "ModelCache";

	/**
	 * Event names fired on the span after a mutation: add by appendEntryRows(String,
	 * DynamicObject[]), insert by insertEntryRowsRedisCacheHandle, remove by delEntryRow and
	 * delEntryRows, removeall by deleteEntryData.
	 */
	private final static String EVENT_ADD = "add";

	private final static String EVENT_INSERT = "insert";

	private final static String EVENT_REMOVE = "remove";

	private final static String EVENT_REMOVEALL = "removeall";

	/**
	 * Trace tag names. batchStart records the entry's start row index, and cacheIndex records the
	 * list position derived from it (row index minus start).
	 */
	private final static String PARAM_ROWINDEX = "rowIndex";

	private final static String PARAM_BATCHSTART = "batchStart";

	private final static String PARAM_CACHEINDEX = "cacheIndex";

	private final static String PARAM_ROWS_SIZE = "rows.size";

	private final static String PARAM_PROP = "prop";

	private final static String PARAM_ROWS = "rows";

	/**
	 * Tag that carries the entity name, or entityName.entryName when an entry is involved.
	 */
	private final static String SPAN_TAG_DT = "dt.name";

	private final static String SPAN_LTAG_ROOTDATAENTITY = "rootDataEntity";

	private final static String SPAN_LTAG_DT = "dt";

	private final static String SPAN_LTAG_ENTRY_ROWS = "entry.rows";

	private final static String LOCK = "_lock";
	
	/**
	 * System property read by enableLua, also looked up with the tenant code and an underscore as
	 * a prefix.
	 */
	private final static String REDISMODELCACHE_ENABLELUA = "redismodelcache.enablelua";
	
	/**
	 * Static and shared by all instances. It always holds the per-page big-object flag key, and it
	 * also holds the page's data when that flag is false.
	 */
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("formmodel", new DistributeCacheHAPolicy(true, true));
	
	/**
	 * Holds the page's root and entry keys when the page's big-object flag is true.
	 */
	private static DistributeSessionlessCache cacheBO = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("formmodel-bigobject", new DistributeCacheHAPolicy(true, true));
	
	/**
	 * Cache chosen for this instance the first time the flag is resolved. After that the flag key
	 * is not read again by this object.
	 */
	private DistributeSessionlessCache useCache;
	
	/**
	 * 分录行数超过该值或分录字节数超过SWITCH_TO_BIGCACHE_BYTES时，使用formmodel-bigobject缓存。
	 */
	private static final int SWITCH_TO_BIGCACHE_ENTRY_AMOUNT = 20000;
	
	/**
	 * Byte limit, compared with the summed getBytes() length of one entry's row strings, not with
	 * a total across entries.
	 */
	private static final int SWITCH_TO_BIGCACHE_BYTES = 10240000;

	/**
	 * Part of the root key, the entry keys and the flag key.
	 */
	private String pageId;

	/**
	 * Its name is part of every key, and its collection properties decide which entry keys exist.
	 */
	private MainEntityType dt;
	// 根实体对象
	private DynamicObject rootDataEntity;
	// 缓存的分录对象，按分录结构缓存。
	private Map<String, Map<Integer, DynamicObject>> localEntryRowCahe = new HashMap<String, Map<Integer, DynamicObject>>();
	// 分录行总数量
	private Map<String, Integer> entryRowCountCahe = new HashMap<String, Integer>();

	/**
	 * Fills reference data after deserialization. It is also cast to AbstractFormDataModel by the
	 * filter methods and checked for IDataModel when writing the parallel-request log.
	 */
	private IRefrencedataProvider refProvide;
	
	private static Log log = LogFactory.getLog(RedisModelCache.class);
	
	/**
	 * Created only when refProvide is an AbstractFormDataModel; otherwise it stays null.
	 */
	private EntryFilterHandler entryFilterHandler;

	private boolean isLockCache = false;

	@Override
	public DynamicObject getRootDataEntity() {

		// Public read: loads the root with reference data and throws the page-invalid error if the
		// cache client or the root string is missing.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getRootDataEntity")) {
			DynamicObject rootDataEntity = getRootDataEntity(true, true);
			addCommonTag(span, "");
			return rootDataEntity;
		}
	}

	/**
	 * Deserializes the root only when none is held, so repeated calls in one request return the
	 * same object until storeChanged, storeAll, release or storeEntry-free paths reset the field.
	 * With throwError false, a missing flag key or root string yields null instead of an
	 * exception.
	 */
	private DynamicObject getRootDataEntity(boolean loadRefdata, boolean throwError) {
		if (rootDataEntity == null) {
			DistributeSessionlessCache cacheClient = getCacheClient(throwError);
			if (cacheClient == null) {
				return null;
			}
			// An empty value means the page was never stored or its key has expired.
			String strMain = cacheClient.get(getRootCacheKey());
			if (StringUtils.isEmpty(strMain)) {
				if (!throwError) {
					return null;
				}
				KDException e = new KDException(
						new ErrorCode("bos.pageCacheInvalid", ResManager.loadKDString("页面未初始化或者已经过期，请重新打开---从缓存读取模型数据失败,键值:%s", "RedisModelCache_0", "bos-entity-core")),
						getRootCacheKey());
				// The page and entity type are attached to the trace before the error is raised.
				EntityTracer.addLocaleTag("pageId", pageId);
				EntityTracer.addLocaleTag(SPAN_LTAG_DT, dt);
				EntityTracer.throwException(e);
				throw e;
			}
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			// Entity state is restored with the data. It includes the dirty bits, the
			// PkSnapshotSet and the entry start row info that other methods read through
			// getDataEntityState().
			option.setIncludeDataEntityState(true);
			rootDataEntity = (DynamicObject) DataEntitySerializer.deSerializerFromString(strMain, dt, option);
			// getAll passes false here and fills references once, after the entries have been
			// merged into the root.
			if (loadRefdata) {
				refProvide.fillReferenceData(new Object[] { rootDataEntity }, dt);
			}
			// 同步PkSnapshotSet中引用的对象的加载状态
			for (ICollectionProperty prop : dt.getProperties()
					.getCollectionProperties(false)) {
				// Entries other than locale and multi-basedata properties live under their own
				// keys, not in the root string, so their pk snapshots are marked as not loaded.
				// getAll and getEntryRowDataEntities(EntryProp) set them back to loaded.
				if (!(prop instanceof DynamicLocaleProperty
						|| prop instanceof MulBasedataProp)) {
					setDataLoaded(prop.getItemType().getAlias(), false);
				}
			}
		}
		return rootDataEntity;
	}
	
	/**
	 * Updates only the first snapshot whose table name matches the alias, ignoring case. It does
	 * nothing when the root has no snapshot set or no matching table.
	 */
	private void setDataLoaded(String tableName, boolean isLoaded) {
		if (rootDataEntity.getDataEntityState().getPkSnapshotSet() != null) {
			List<PkSnapshot> snapshots = rootDataEntity.getDataEntityState().getPkSnapshotSet().Snapshots;
			if (snapshots != null) {
				for (PkSnapshot snapshot : snapshots) {
					if (snapshot.TableName.equalsIgnoreCase(tableName)) {
						snapshot.setLoaded(isLoaded);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Root key layout: account id, the literal pagecache.model, the entity name, then pageId.
	 */
	private String getRootCacheKey() {
		return String.format("%s.pagecache.model.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), pageId);
	}
	
	/**
	 * Reads the flag from the root's state, which loads the root from the cache if needed.
	 */
	public Boolean getRemovedItemFlag() {
		return getRootDataEntity().getDataEntityState().getRemovedItems();
	}

	@Override
	public void setRemovedItemFlag(Boolean flag) {
		// Only a true value is applied; null or false leaves the state unchanged. Setting bit 0 of
		// lastDirty makes the root count as dirty, so the next storeChanged rewrites the root
		// string that carries the flag.
		if (flag != null && flag) {
			getRootDataEntity().getDataEntityState().setRemovedItems(flag);
			getRootDataEntity().getLastDirty().set(0, true);
		}
	}

	public void saveRemovedItemFlag() {
	}

	/**
	 * Entry key layout: same as the root key with the entry key inserted before pageId, so each
	 * page keeps one list per entry.
	 */
	private String getEntryCacheKey(String entryKey) {
		return String.format("%s.pagecache.model.%s.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), entryKey, pageId);
	}

	@Override
	public DynamicObject getEntryRowDataEntity(String entryName, int rowIndex) {
		// Returns one row by absolute index, or null when the root is not cached, the index falls
		// before the entry's start row, or the list has no string there. Example: start 100 and
		// rowIndex 105 read list index 5, and the row gets seq 106. A row read here is kept in the
		// local row map, so edits to it are written back by storeChanged.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntity")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
			span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			String strRow;
			DynamicObject ret = null;
			// Uses the non-throwing load, but the list read below uses the throwing cache client.
			DynamicObject rootEntity = getRootDataEntity(true, false);
			if (rootEntity == null) {
				return null;
			}
			int start = rootEntity.getDataEntityState().getEntryStartRowIndex(entryName);
			int index = rowIndex - start;
			// Rows before the start row index are not held in the cached list.
			if (index < 0) {
				return null;
			}
			Map<Integer, DynamicObject> mapRows = localEntryRowCahe.get(prop.getName());
			if (mapRows == null) {
				mapRows = new HashMap<Integer, DynamicObject>();
				this.localEntryRowCahe.put(prop.getName(), mapRows);
			}
			else if (mapRows.size() > 0) {
				ret = mapRows.get(index);
			}
			if (ret == null) {
				strRow = getCacheClient().getListObject(getEntryCacheKey(prop.getName()), index);
				if (StringUtils.isNotBlank(strRow)) {
					DataEntityDeserializerOption option = new DataEntityDeserializerOption();
					option.setIncludeDataEntityState(true);
					ret = DataEntitySerializer.deserializerFromListString(prop.getItemType(), strRow, option);

					ret.set("seq", rowIndex + 1);
					// getRootDataEntity() returns the same held root here, so the row is parented
					// to the current header.
					ret.setParent(getRootDataEntity());

					refProvide.fillReferenceData(new Object[] { ret }, prop.getItemType());
					// Registered only after a successful read, so a missing row leaves no entry in
					// the map.
					mapRows.put(index, ret);
				}
			}
			addCommonTag(span, entryName);
			return ret;
		}
	}

	@Override
	public List<DynamicObject> getEntryRowDataEntities(String entryName, int startRowIndex, int endRowIndex) {
		// Reads the rows in the range [startRowIndex, endRowIndex) from the list. The start row
		// index is taken before storeChanged, and storeChanged writes pending edits so the range
		// reflects them. storeChanged also drops the held root, so the parent set below is a
		// freshly reloaded root. These rows are not added to the local row map. Example: start 0,
		// range 10 to 20 reads ten strings from offset 10, and they get seq 11 to 20.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
			span.addTag("startRowIndex", String.valueOf(startRowIndex));
			span.addTag("endRowIndex", String.valueOf(endRowIndex));
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			storeChanged();
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			String[] strRows = getCacheClient().getList(getEntryCacheKey(prop.getName()), startRowIndex - start,
					endRowIndex - startRowIndex);
			List<DynamicObject> cols = new ArrayList<DynamicObject>();
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			DataEntitySerializer.deserializerFromListString(cols, prop.getItemType(), strRows, option);
			IDataEntityType itemType = prop.getItemType();
			DynamicObject parentObj = getRootDataEntity();
			for (DynamicObject dataEntity : cols) {
				dataEntity.setParent(parentObj);
			}
			this.refProvide.fillReferenceData(cols.toArray(new Object[cols.size()]), itemType);
			
			addCommonTag(span, entryName);

			// seq is the absolute index plus one, counted from startRowIndex.
			return setSeq(startRowIndex, cols, itemType);
		}
	}

	private List<DynamicObject> getEntryRowDataEntitiesByRowkeys(String entryName, int[] rowkeys) {
		// Reads rows by absolute row key and returns them in the order of rowkeys, with seq set to
		// key plus one. An empty or null array returns an empty list before any cache access.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntitiesByRowkeys")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
			span.addLocaleTag("rowkeys", rowkeys);
			if (rowkeys == null || rowkeys.length == 0) {
				return new ArrayList<>(0);
			}
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			storeChanged();
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);

			String[] strRows = new String[rowkeys.length];

			// 行数较多时一次取出整个分录数据，否则逐行读取
			if (rowkeys.length > 5) {
				String[] strAllRows = getCacheClient().getList(getEntryCacheKey(prop.getName()));
				for (int i = 0; i < rowkeys.length; i++) {
					// Example: start 0 and rowkeys [3, 8] take list entries 3 and 8.
					strRows[i] = strAllRows[rowkeys[i] - start];
				}
			} else {
				for (int i = 0; i < rowkeys.length; i++) {
					strRows[i] = getCacheClient().getListObject(getEntryCacheKey(prop.getName()), rowkeys[i] - start);
				}
			}

			List<DynamicObject> cols = new ArrayList<DynamicObject>();
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			DataEntitySerializer.deserializerFromListString(cols, prop.getItemType(), strRows, option);
			IDataEntityType itemType = prop.getItemType();
			DynamicObject parentObj = getRootDataEntity();
			for (DynamicObject dataEntity : cols) {
				dataEntity.setParent(parentObj);
			}
			this.refProvide.fillReferenceData(cols.toArray(new Object[cols.size()]), itemType);
			
			addCommonTag(span, entryName);

			IDataEntityProperty propSeq = itemType.getProperties().get("seq");

			if (propSeq != null) {
				for (int i = 0; i < cols.size(); i++) {
					propSeq.setValueFast(cols.get(i), rowkeys[i] + 1);
				}
			}

			return cols;
		}
	}

	/**
	 * Sets seq to start + i + 1 for each row in order and returns the same list. It does nothing
	 * if the row type has no seq property.
	 */
	private List<DynamicObject> setSeq(int start, List<DynamicObject> cols, IDataEntityType itemType) {
		IDataEntityProperty propSeq = itemType.getProperties().get("seq");

		if (propSeq != null) {
			for (int i = 0; i < cols.size(); i++) {
				propSeq.setValueFast(cols.get(i), start + i + 1);
			}
		}

		return cols;
	}

	@Override
	public void appendEntryRows(String entryName, DynamicObject[] cols) {
		// Appends rows to the end of the cached list with the page timeout. cols must be
		// non-empty, and each row must already carry its seq, because the first row's seq fixes
		// the local map index. The rows are tracked in the local map so later edits are written
		// back.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "appendEntryRows")) {
			addCommonTag(span, entryName);
			span.addTag(PARAM_ROWS_SIZE, String.valueOf(cols.length));
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			Map<Integer, DynamicObject> mapRows = this.localEntryRowCahe.get(prop.getName());
			if (mapRows == null) {
				mapRows = new HashMap<Integer, DynamicObject>(16);
				this.localEntryRowCahe.put(prop.getName(), mapRows);
			}
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);

			// Example: first row seq 21 with start 0 gives list index 20, and the following rows
			// take 21, 22, and so on.
			int startIndex = cols[0].getInt("seq") - 1 - start;

			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRowCountCahe.get(entryName));
			span.addTag(PARAM_BATCHSTART, String.valueOf(start));
			span.addTag(PARAM_CACHEINDEX, String.valueOf(startIndex));
			DynamicObject parentObj = getRootDataEntity();
			DynamicObjectCollection entryRows = parentObj.getDynamicObjectCollection(prop);
			for (DynamicObject row : cols) {
				mapRows.put(Integer.valueOf(startIndex), row);
				row.setParent(parentObj);
				// An empty loaded collection is treated as not loaded, so the rows go only to the
				// cache.
				if (!entryRows.isEmpty()) {
					entryRows.add(row);
				}
				startIndex++;
			}
			String[] strRows = serializerEntryRows(prop, Arrays.asList(cols));
			getCacheClient().addList(getEntryCacheKey(prop.getName()), strRows, CacheKeyUtil.getPageCacheKeyTimeout());

			// The cached count is removed rather than adjusted, so getEntryRowCount recomputes it
			// from the list length.
			this.entryRowCountCahe.remove(prop.getName());

			for (DynamicObject entryRow : cols) {
				// Each appended row's key (seq minus one) is added to the filter list.
				entryFilterHandler.appendRK(entryName, entryRow.getInt("seq") - 1);
			}

			span.addLocaleTag(PARAM_PROP, prop);
			span.addLocaleTag(PARAM_ROWS, strRows);
			span.fireEvent(EVENT_ADD);
		}

	}

	@Override
	public void insertEntryRows(String entryName, int rowIndex, DynamicObject[] cols) {
		
		// The cache is updated first, then every new row key is registered with insertRkBefore.
		insertEntryRowsRedisCacheHandle(entryName, rowIndex, cols);
		
		//过滤列表添加行
		for (DynamicObject row : cols) {
			entryFilterHandler.insertRkBefore(entryName, row.getInt("seq")-1);
		}
	}

	@Override
	public void appendEntryRows(String entryName, int rowIndex, DynamicObject[] cols) {

		// Same cache insert as insertEntryRows, but all new row keys are handed to the filter
		// handler in one insertRkAfter call.
		insertEntryRowsRedisCacheHandle(entryName, rowIndex, cols);

		int[] rows = new int[cols.length];
		for (int i = 0; i < cols.length; i++) {
			rows[i] = cols[i].getInt("seq") - 1;
		}

		entryFilterHandler.insertRkAfter(entryName, rows);
	}

	
	/**
	 * Inserts rows at absolute rowIndex. The entry's pending row edits are flushed first, because
	 * the insert shifts the list index of every later row and edits written afterwards would land
	 * on the wrong positions. The local map is then replaced with one holding only the inserted
	 * rows, under their new indexes.
	 */
	private void insertEntryRowsRedisCacheHandle(String entryName, int rowIndex, DynamicObject[] cols) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "insertEntryRows")) {
			addCommonTag(span, entryName);
			span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));
			span.addTag(PARAM_ROWS_SIZE, String.valueOf(cols.length));
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			storeEntryChaned(prop);
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			int startIndex = rowIndex - start;
			span.addTag(PARAM_BATCHSTART, String.valueOf(start));
			span.addTag(PARAM_CACHEINDEX, String.valueOf(startIndex));

			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRowCountCahe.get(entryName));

			Map<Integer, DynamicObject> mapTempRows = new HashMap<Integer, DynamicObject>(16);
			// storeEntryChaned has already removed the previous map, so nothing unsaved is lost by
			// this put.
			this.localEntryRowCahe.put(prop.getName(), mapTempRows);
			DynamicObject parentObj = getRootDataEntity();
			DynamicObjectCollection entryRows = parentObj.getDynamicObjectCollection(prop);
			for (DynamicObject row : cols) {
				mapTempRows.put(Integer.valueOf(startIndex), row);
				row.setParent(parentObj);
				if (!entryRows.isEmpty()) {
					// The loaded collection is indexed by the same list position (rowIndex minus
					// start).
					entryRows.add(startIndex, row);
				}
				startIndex++;
			}

			if (!entryRows.isEmpty()) {
				// Renumbers the whole loaded collection, because every row after the insert point
				// moved down.
				setSeq(start, entryRows, prop.getItemType());
			}

			String[] strRows = serializerEntryRows(prop, Arrays.asList(cols));
			// Inserting at the current list length is an append. Example: an 8-row list with start
			// 0 appends at rowIndex 8 and inserts at rowIndex 3.
			if (getCacheClient().getListLength(getEntryCacheKey(prop.getName())) == (rowIndex - start)) {
				getCacheClient().addList(getEntryCacheKey(prop.getName()), strRows);
			} else {
				// insertList places its values in reverse order, so they are passed reversed, as
				// the move paths do.
				String[] reversed = new String[strRows.length];
				// Example: rows a, b, c are passed as c, b, a, and the list then reads a, b, c
				// from the insert position.
				for (int i = 0; i < strRows.length; i++) {
					reversed[i] = strRows[strRows.length - 1 - i];
				}
				getCacheClient().insertList(getEntryCacheKey(prop.getName()), rowIndex - start, reversed);
			}
			// The addList and insertList calls above take no timeout, so expiry is reset here.
			getCacheClient().expireAfter(getEntryCacheKey(prop.getName()), CacheKeyUtil.getPageCacheKeyTimeout());

			entryRowCountCahe.remove(prop.getName());

			span.addLocaleTag(PARAM_PROP, prop);
			span.addLocaleTag(PARAM_ROWS, strRows);
			span.fireEvent(EVENT_INSERT);

		}
	}
	
	// 删除行
	public void delEntryRow(String entryName, int rowIndex) {
		// A negative rowIndex deletes nothing; it only flushes pending row edits and fires the
		// remove event. Otherwise the row is removed from the loaded collection and from the list
		// at rowIndex minus start, and the absolute index goes to the filter handler.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRow")) {
			span.addTag(PARAM_ROWINDEX, String.valueOf(rowIndex));
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			if (rowIndex >= 0) {
				// Marks the root dirty, so the next storeChanged stores the removed-items flag.
				setRemovedItemFlag(Boolean.valueOf(true));
			}
			// Pending edits must be written before indexes shift, or they would overwrite the
			// wrong rows.
			storeEntryChaned(prop);
			DynamicObjectCollection cols = getRootDataEntity().getDynamicObjectCollection(prop);
			if (rowIndex >= 0) {
				int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
				span.addTag(PARAM_BATCHSTART, String.valueOf(start));
				span.addTag(PARAM_CACHEINDEX, String.valueOf(rowIndex - start));
				span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, getCacheClient().getListLength(getEntryCacheKey(prop.getName())));
				if (!cols.isEmpty()) {
					cols.remove(rowIndex - start);
					// Rows after the removed one move up, so seq is renumbered from start.
					setSeq(start, cols, prop.getItemType());
				}
				getCacheClient().removeListObject(getEntryCacheKey(prop.getName()), rowIndex - start);
				this.entryRowCountCahe.remove(prop.getName());
				this.entryFilterHandler.removeRK(entryName, new int[] { rowIndex });
			}
			addCommonTag(span, entryName);
			span.addLocaleTag(PARAM_PROP, prop);
			span.fireEvent(EVENT_REMOVE);
		}
	}

	@Override
	public void delEntryRows(String entryName, int[] rowIndices) {
		// An empty array changes nothing and fires no event. Indexes are merged into ranges that
		// are removed from the highest to the lowest, so removing a later range never shifts the
		// positions of an earlier one.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "delEntryRows")) {
			if (rowIndices.length > 0) {
				span.addTag(PARAM_ROWINDEX, Arrays.toString(rowIndices));
				setRemovedItemFlag(Boolean.valueOf(true));

				ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
				storeEntryChaned(prop);

				// Example: [7, 2, 3, 4] gives the ranges [2, 3] and [7, 1].
				ArrayList<int[]> removeItems = getRemoveItems(rowIndices);

				int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
				DynamicObjectCollection cols = getRootDataEntity().getDynamicObjectCollection(prop);

				span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, getCacheClient().getListLength(getEntryCacheKey(prop.getName())));
				for (int i = removeItems.size() - 1; i >= 0; i--) {
					int startIndex = removeItems.get(i)[0] - start;
					int len = removeItems.get(i)[1];
					if (!cols.isEmpty()) {
						// Deleting from the end of the range backwards keeps the remaining
						// positions in the range valid.
						for (int j = len; j > 0; j--) {
							cols.remove(startIndex + j - 1);
						}
					}
					// Removes len list entries beginning at startIndex, already shifted by the
					// start row index.
					getCacheClient().removeListObjects(getEntryCacheKey(prop.getName()), startIndex, len);
				}
				if (!cols.isEmpty()) {
					setSeq(start, cols, prop.getItemType());
				}

				this.entryRowCountCahe.remove(prop.getName());

				// The original, unsorted array is passed, since getRemoveItems sorted a copy.
				this.entryFilterHandler.removeRK(entryName, rowIndices);

				addCommonTag(span, entryName);
				span.addTag(PARAM_BATCHSTART, String.valueOf(start));
				span.addLocaleTag(PARAM_PROP, prop);
				span.fireEvent(EVENT_REMOVE);
			}
		}
	}

	// 将行索引排序后合并为连续区间：[起始行, 行数]
	private ArrayList<int[]> getRemoveItems(int[] rowIndices) {
		// A copy is sorted, so the caller's array keeps its order. The array must be non-empty,
		// because its first element is read unconditionally; delEntryRows checks this.
		int[] sortedrows = Arrays.copyOf(rowIndices, rowIndices.length);

		ArrayList<int[]> ret = new ArrayList<int[]>();

		Arrays.sort(sortedrows);

		int index = 0;
		do {
			int[] removeitem = new int[2];
			removeitem[0] = sortedrows[index];
			int count = 0;
			int last;

			do {
				count++;
				last = sortedrows[index];
				index++;
			} while ((index < sortedrows.length) && (sortedrows[index] <= last + 1));

			removeitem[1] = count;
			ret.add(removeitem);
		} while (index < sortedrows.length);

		return ret;
	}

	@Override
	public void moveEntryBlockRows(String entryName, int startIndex, int len, int toIndex) {
		// Moves a block of len rows starting at absolute startIndex. The block is read, removed
		// and reinserted. Pending row edits are flushed and the loaded collection dropped first,
		// so no stale positions survive the move. The row count is unchanged, so the cached count
		// is kept.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "moveEntryBlockRows")) {
			span.addTag("startIndex", String.valueOf(startIndex));
			span.addTag("len", String.valueOf(len));
			span.addTag("toIndex", String.valueOf(toIndex));
			addCommonTag(span, entryName);

			// A target strictly inside the block is rejected. A target equal to startIndex removes
			// and reinserts the block in place.
			if ((toIndex > startIndex) && (toIndex < startIndex + len)) {
				throw new KDException(
						new ErrorCode("bos.", String.format(ResManager.loadKDString(
								"从行%1$s移动%2$s条数据到行%3$s错误，目标行号应大于起始行+移动记录数。",
								"RedisModelCache_2", "bos-entity-core"), startIndex, len, toIndex)));
			}

			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			storeEntryChaned(prop);
			dropLoadedEntry(prop);

			String key = getEntryCacheKey(prop.getName());
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			String[] strRows = getCacheClient().getList(key, startIndex- start, len);

			String[] rows = new String[strRows.length];
			// The block is reversed before insertList, which places its values in reverse order,
			// so the final order matches the original order.
			for (int i = strRows.length - 1; i >= 0; i--) {
				rows[(strRows.length - i - 1)] = strRows[i];
			}

			// Moving down, the block lands after the row that was at toIndex. Example: start 0,
			// startIndex 2, len 3, toIndex 8: after removal the old row 8 sits at 5, and the block
			// is inserted at 8 - 3 + 1 = 6. Moving up, the block is inserted at toIndex, before
			// the row that was there.
			int targetIndex = toIndex - start;
			if (toIndex > startIndex) {
				targetIndex = targetIndex - len + 1;
			}

			getCacheClient().removeListObjects(key, startIndex - start, len);
			// The target refers to the list after the block has been removed.
			getCacheClient().insertList(key, targetIndex, rows);

			getCacheClient().expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
		}
	}

	@Override
	public void moveEntryBlockRows(String entryName, int[] formIndexs, int toIndex) {
		// Moves the selected rows, which must be in ascending order, so they follow the row at
		// toIndex. The first and last indexes bound one read, and the selected strings are picked
		// from it in reverse. Example: start 0, rows r0 to r7, selection [1, 3], toIndex 5: the
		// two removals lower toIndex to 3, and [r3, r1] are inserted at 4, giving r0 r2 r4 r5 r1
		// r3 r6 r7.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "moveEntryBlockRows")) {
			span.addLocaleTag("startIndex", String.valueOf(formIndexs));
			span.addTag("toIndex", String.valueOf(toIndex));
			addCommonTag(span, entryName);
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			storeEntryChaned(prop);
			dropLoadedEntry(prop);
			
			String key = getEntryCacheKey(prop.getName());
			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			// Reads from the first to the last selected index inclusive; the count is last minus
			// first plus one.
			String[] strRows = getCacheClient().getList(key, formIndexs[0]- start, formIndexs[formIndexs.length - 1] - formIndexs[0] + 1);
			
			String[] rows = new String[formIndexs.length];
			for (int i = 0; i < formIndexs.length; i++) {
				// Offsets are relative to the first selected index, and the order is reversed for
				// insertList.
				rows[i] = strRows[formIndexs[formIndexs.length - i - 1] - formIndexs[0]];
			}

			// 移除选择的记录，并修正目标位置
			for (int i = formIndexs.length - 1; i >= 0; i--) {
				// Removes the highest index first, so the lower selected indexes still point at
				// their rows.
				getCacheClient().removeListObject(key, formIndexs[i] - start);
				// 被移除的记录位于目标位置之前（含）时，目标位置上移一位
				if (formIndexs[i] <= toIndex) {
					toIndex--;
				}
			}
			
			// 目标位置在分录末尾时追加，否则插入
			if (getCacheClient().getListLength(getEntryCacheKey(prop.getName())) == (toIndex - start + 1)) {
				// addList keeps its order, so the reversed selection is turned back to selection
				// order. Example: with toIndex 7 in the 8-row case, toIndex ends at 5, the 6-row
				// list matches 5 + 1, and r1, r3 are appended.
				String[] rowsTemp = new String[rows.length];
				for (int i = 0; i < rows.length; i++) {
					rowsTemp[i] = rows[rows.length - i -1];
				}
				getCacheClient().addList(getEntryCacheKey(prop.getName()), rowsTemp);
			} else
			{
				// Inserts right after the row now at the adjusted toIndex.
				getCacheClient().insertList(key, toIndex - start + 1, rows);
			}

			getCacheClient().expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
		}
	}

	/**
	 * A move reorders the cached list only, so the entry collection this request loaded is
	 * dropped: the next read loads the rows in their new order, with edits through them written back.
	 */
	private void dropLoadedEntry(ICollectionProperty prop) {
		getRootDataEntity().getDataStorage().setLocalValue(prop, null);
	}

	@Override
	public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
		// Swaps two row strings in the list. Pending edits are flushed first, so the swapped
		// strings include them, and the loaded collection is dropped so it is re-read in the new
		// order. seq values inside the strings are not renumbered; the read paths set seq from
		// position.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "swapEntryRow")) {
			span.addTag("rowIndex1", String.valueOf(rowIndex1));
			span.addTag("rowIndex2", String.valueOf(rowIndex2));
			addCommonTag(span, entryName);
			ICollectionProperty prop = (ICollectionProperty) dt.getProperties().get(entryName);
			storeEntryChaned(prop);
			dropLoadedEntry(prop);

			int start = getRootDataEntity().getDataEntityState().getEntryStartRowIndex(entryName);
			String key = getEntryCacheKey(prop.getName());
			String strRow1 = getCacheClient().getListObject(key, rowIndex1 - start);
			String strRow2 = getCacheClient().getListObject(key, rowIndex2 - start);
			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, entryRowCountCahe.get(entryName));
			getCacheClient().setListObject(key, rowIndex1 - start, strRow2);
			getCacheClient().setListObject(key, rowIndex2 - start, strRow1);
			
			getCacheClient().expireAfter(key, CacheKeyUtil.getPageCacheKeyTimeout());
		}
	}

	@Override
	public void storeAll(DynamicObject dataEntity) {
		// Rewrites the whole page: every collection property becomes a list under its entry key,
		// and the root becomes its string under the root key. The entries go through
		// storeEntryByLua, which also fixes the page's big-object flag when it is first stored.
		// Afterwards all local state is dropped, so the next access reloads from the cache.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeAll")) {
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			// Complex properties are left out of the stored strings and supplied again by
			// fillReferenceData when reading.
			option.setIncludeComplexProperty(false);
			// Nested collections stay inside each row string, so sub-entries travel with their
			// parent row.
			option.setIncludeCollectionProperty(true);
			option.setIncludeDataEntityState(true);

			List<ICollectionProperty> properties = dt.getProperties()
					.getCollectionProperties(false);
			Map<String, String[]> entryMap = new HashMap<>(properties.size());

			for (ICollectionProperty prop : properties) {
				String key = getEntryCacheKey(prop.getName());
				DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
				String[] strRows = DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option);
				
				entryMap.put(key, strRows);
				
				if (prop instanceof EntryProp) {
					span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
					span.addTag(PARAM_ROWS_SIZE + "." + prop.getName(), String.valueOf(strRows.length));
					span.addLocaleTag(PARAM_PROP + "." + prop.getName(), prop);
					span.addLocaleTag(PARAM_ROWS + "." + prop.getName(), strRows);
				}
			}
			
			addCommonTag(span, "");
			span.addLocaleTag(PARAM_ROWS, entryMap);
			storeEntryByLua(entryMap);

			storeRootDataEntity(dataEntity);

			this.rootDataEntity = null;
			this.localEntryRowCahe = new HashMap<String, Map<Integer, DynamicObject>>();
			this.entryRowCountCahe = new HashMap<String, Integer>();
		}
	}
	
	/**
	 * Wraps one key and its rows in a map, so single-entry writes go through the same flag and Lua
	 * logic.
	 */
	private void storeEntryByLua(String key, String[] strRows) {
		Map<String, String[]> entryMap = new HashMap<>();
		entryMap.put(key, strRows);
		storeEntryByLua(entryMap);
	}

	/**
	 * 轻量级部署或启用ha组件时不使用lua；否则由参数redismodelcache.enablelua（未配置时取租户编码前缀的同名参数）控制，默认启用。
	 * 
	 * @return 是否使用lua方式存储分录
	 */
	protected boolean enableLua() {
		
		String lightWeight = System.getProperty("lightweightdeploy");
		if (StringUtils.isNotBlank(lightWeight) && Boolean.parseBoolean(lightWeight)) {
			return false;
		}
		
		String ha = System.getProperty("ha.component.enable");
		if (StringUtils.isNotBlank(ha) && Boolean.parseBoolean(ha)) {
			log.warn("ha.component.enable启用，lua模式关闭。");
			return false;
		}
		
		String enableLua = System.getProperty(REDISMODELCACHE_ENABLELUA);

		if (StringUtils.isBlank(enableLua)) {
			String code = RequestContext.get().getTenantCode();
			enableLua = System.getProperty(code + "_" + REDISMODELCACHE_ENABLELUA);
		}

		// With the property unset under both names the result is true. Any non-blank value other
		// than true, in any letter case, gives false.
		return StringUtils.isBlank(enableLua) ? true : Boolean.parseBoolean(enableLua);
	}
	
	/**
	 * Resolves the page's cache before writing, so getCacheClient has a target on the first store.
	 * With Lua, each list is replaced by resetList with the page timeout. Otherwise all keys are
	 * deleted, and only non-empty lists are written back.
	 */
	private void storeEntryByLua(Map<String, String[]> entryMap) {

		setCacheClientIsBigObjectFlag(entryMap);
		
		if (enableLua()) {
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				String key = keyValue.getKey();
				String[] strRows = keyValue.getValue();
				getCacheClient().resetList(key, strRows, CacheKeyUtil.getPageCacheKeyTimeout());
			}
		} else {
			// 删除旧的分录缓存后重新写入
			getCacheClient().remove(entryMap.keySet().toArray(new String[0]));
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				String[] strRows = keyValue.getValue();
				if (strRows.length > 0) {
					getCacheClient().addList(keyValue.getKey(), strRows, CacheKeyUtil.getPageCacheKeyTimeout());
				}
			}
		}
	}

	@Override
	public void storeEntry(DynamicObjectCollection cols) {
		// Rewrites one collection's list. The key is built from the row type name, so it matches
		// the other methods' keys only where that name equals the entry property name. Every
		// entry's local rows and every cached count are then dropped without being written back.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeEntry")) {
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeComplexProperty(false);
			option.setIncludeCollectionProperty(true);
			option.setIncludeDataEntityState(true);

			String[] strRows = DataEntitySerializer.serializerToListString(cols.getDynamicObjectType(), cols, option);

			storeEntryByLua(getEntryCacheKey(cols.getDynamicObjectType().getName()), strRows);
						
			addCommonTag(span, cols.getDynamicObjectType().getName());
			span.addTag(PARAM_ROWS_SIZE, String.valueOf(strRows.length));
			span.addLocaleTag(PARAM_ROWS, strRows);
			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS,
					getCacheClient().getListLength(getEntryCacheKey(cols.getDynamicObjectType().getName())));
	

			this.localEntryRowCahe = new HashMap<String, Map<Integer, DynamicObject>>();
			entryRowCountCahe.clear();
		}
	}

	private void storeRootDataEntity(DynamicObject dataEntity) {
		// Serializes the header without collection properties, except the locale and
		// multi-basedata properties, which the binder keeps inside the root string. Other entries
		// are stored only under their own keys. The root key gets the page timeout, and dirty bits
		// are reported to the parallel-request log.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeRootDataEntity")) {
			DataEntitySerializerOption option = new DataEntitySerializerOption();
			option.setIncludeComplexProperty(false);
			option.setIncludeCollectionProperty(false);
			option.setIncludeDataEntityState(true);
			option.setDataEntityBinder(new IDataEntityBinder() {
				@Override
				public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
					if (prop instanceof DynamicLocaleProperty) {
						return true;
					}
					if (prop instanceof MulBasedataProp) {
						return true;
					}
					return IDataEntityBinder.super.isSerializProperty(prop, option);
				}
			});
			String main = DataEntitySerializer.serializerToString(dataEntity, option);

			getCacheClient().put(getRootCacheKey(), main, CacheKeyUtil.getPageCacheKeyTimeout());
			writeParallelRequestLog(dataEntity, dataEntity.getLastDirty());
			
			log.debug("rootCacheKey:{},cacheStrSize:{},timeout:{}", getRootCacheKey(),
                    main == null ? -1 : main.length(), CacheKeyUtil.getPageCacheKeyTimeout());
			if (span.isRealtime()) {
				span.addLocaleTag("rootCacheKey", getRootCacheKey());
	            span.addLocaleTag("cacheStrSize", main == null ? -1 : main.length());
				span.addLocaleTag("timeout", CacheKeyUtil.getPageCacheKeyTimeout());
			}
		}
	}

	@Override
	public int getEntryRowCount(String entryName) {
		// Cached per entry until a mutation removes it. With no entry info or no row count, the
		// result is the list length. Example: start 100, page size 50, row count 120: 150 >= 120,
		// so the result is 100 plus the list length. With row count 500, a 53-row list gives 500 +
		// 53 - 50 = 503.
		ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryName);
		Integer count = this.entryRowCountCahe.get(prop.getName());
		if (count == null) {
			count = Integer.valueOf(getCacheClient().getListLength(getEntryCacheKey(prop.getName())));

			EntryInfo entryInfo = getRootDataEntity().getDataEntityState().getEntryInfo(entryName);
			if ((entryInfo != null) && (entryInfo.getRowCount() != null)) {
				if (entryInfo.getStartRowIndex() + entryInfo.getPageSize() >= entryInfo.getRowCount().intValue())
					count = Integer.valueOf(entryInfo.getStartRowIndex() + count.intValue());
				else {
					count = Integer.valueOf(entryInfo.getRowCount().intValue() + count.intValue()
							- entryInfo.getPageSize());
				}
			}
			this.entryRowCountCahe.put(prop.getName(), count);
		}
		return count.intValue();
	}

	@Override
	public void storeChanged() {
		// Writes back the root when any dirty bit is set, and the changed rows of each entry in
		// the local map. It then drops the held root and all local rows, so the next read comes
		// from the cache. Cached row counts are kept.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "storeChanged")) {
			
			if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0) {
				storeRootDataEntity(rootDataEntity);
			}
			addCommonTag(span, "");
			
			// 保存分录变化
			List<ICollectionProperty> entryProps = new ArrayList<>(this.localEntryRowCahe.size());
			for (Map.Entry<String, Map<Integer, DynamicObject>> entry : this.localEntryRowCahe.entrySet()) {
				ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entry.getKey());
				entryProps.add(prop);
				if (prop instanceof EntryProp) {
					span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
					span.addTag(PARAM_ROWS_SIZE + "." + prop.getName(), String.valueOf(entry.getValue().size()));
				}
			}
			for (ICollectionProperty prop : entryProps) {
				storeEntryChaned(prop);
			}
			
			saveRemovedItemFlag();
			
			
			
			this.rootDataEntity = null;
			this.localEntryRowCahe = new HashMap<String, Map<Integer, DynamicObject>>();
			
		}
	}

	private void storeEntryChaned(ICollectionProperty prop) {
		// Writes back only the rows that changed, using their list indexes as keys. The entry's
		// local map is removed afterwards even when nothing changed, so rows handed out earlier
		// are no longer tracked.
		Map<Integer, DynamicObject> entry = this.localEntryRowCahe.get(prop.getName());
		if (entry != null) {

			// 只更新改变的行
			boolean resetExpirationTime = false;
			Map<Integer, DynamicObject> data = new HashMap<Integer, DynamicObject>();
			for (Map.Entry<Integer, DynamicObject> entryRow : entry.entrySet()) {
				DynamicObject rowDataEntity = entryRow.getValue();
				if (isEntryRowChanged(rowDataEntity)) {
					data.put(entryRow.getKey(), rowDataEntity);
					resetExpirationTime = true;
				}
			}
			// 变化行较少时逐行更新，否则整体重写分录
			if (data.size() <= 5) {
				for (Map.Entry<Integer, DynamicObject> row : data.entrySet()) {
					getCacheClient().setListObject(getEntryCacheKey(prop.getName()), row.getKey().intValue(),
							serializerEntryRow(prop, row.getValue()));
				}
			} else {
				// Example: seven changed rows in a 1000-row list cost one read and one full
				// rewrite instead of seven single writes.
				String[] strRows = getCacheClient().getList(getEntryCacheKey(prop.getName()));
				for (Map.Entry<Integer, DynamicObject> row : data.entrySet()) {
					strRows[row.getKey().intValue()] = serializerEntryRow(prop, row.getValue());
				}
				storeEntryByLua(getEntryCacheKey(prop.getName()), strRows);
			}

			// The expiry is reset only when at least one row was written.
			if (resetExpirationTime) {
				getCacheClient().expireAfter(getEntryCacheKey(prop.getName()), CacheKeyUtil.getPageCacheKeyTimeout());
			}
		}

		this.localEntryRowCahe.remove(prop.getName());
	}

	@SuppressWarnings("unchecked")
	private boolean isEntryRowChanged(DynamicObject rowDataEntity) {
		if (rowDataEntity.getLastDirty().length() > 0) {
			writeParallelRequestLog(rowDataEntity, rowDataEntity.getLastDirty());
			return true;
		}
		IDataEntityType entryType = rowDataEntity.getDataEntityType();
		for (ICollectionProperty prop : entryType.getProperties().getCollectionProperties(false)) {
			DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(rowDataEntity);
			for (DynamicObject row : cols) {
				if (row.getLastDirty().length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public DynamicObject getAll() {
		// Builds the complete entity. Pending edits are stored first, then the root is reloaded
		// without references. Each separately stored entry is read into the root's collection,
		// with its snapshot marked loaded and seq set from the collection's start row index.
		// References are then filled once for the whole tree. The returned object is also the held
		// root from then on.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getAll")) {
			storeChanged();
			DynamicObject dataEntity = getRootDataEntity(false, true);
			DataEntityDeserializerOption option = new DataEntityDeserializerOption();
			option.setIncludeDataEntityState(true);
			
			List<ICollectionProperty> properties = dt.getProperties()
					.getCollectionProperties(false);
			for (ICollectionProperty prop : properties) {
				if (!(prop instanceof DynamicLocaleProperty
						|| prop instanceof MulBasedataProp)) {
					DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
					String[] strRows = getCacheClient().getList(getEntryCacheKey(prop.getName()));
					IDataEntityType itemType = prop.getItemType();
					DataEntitySerializer.deserializerFromListString(cols, itemType, strRows, option);
					setDataLoaded(itemType.getAlias(), true);
					setSeq(cols.getStartRowIndex(), cols, itemType);
					if (prop instanceof EntryProp) {
						span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
						span.addTag(PARAM_ROWS_SIZE + "." + prop.getName(), String.valueOf(strRows.length));
						span.addLocaleTag(PARAM_PROP + "." + prop.getName(), prop);
						span.addLocaleTag(PARAM_ROWS + "." + prop.getName(), strRows);
					}
				}
			}
			
			addCommonTag(span, "");

			refProvide.fillReferenceData(new Object[] { dataEntity }, dt);

			return dataEntity;
		}
	}

	@Override
	public void deleteEntryData(String entryName) {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "deleteEntryData")) {
			// Deletes the entry's list, clears the loaded collection and the tracked rows, and
			// marks the root dirty with the removed-items flag.
			ICollectionProperty prop = (ICollectionProperty) dt.getProperty(entryName);
			span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, getCacheClient().getListLength(getEntryCacheKey(prop.getName())));
			getCacheClient().remove(getEntryCacheKey(prop.getName()));

			DynamicObjectCollection cols = getRootDataEntity().getDynamicObjectCollection(prop);
			if (!cols.isEmpty()) {
				cols.clear();
			}
			Map<Integer, DynamicObject> entryRows = this.localEntryRowCahe.get(prop.getName());
			if (entryRows != null) {
				entryRows.clear();
			}
			setRemovedItemFlag(Boolean.valueOf(true));
			// Stores zero rather than removing the count, so no list length is read for an entry
			// whose key is gone.
			this.entryRowCountCahe.put(prop.getName(), Integer.valueOf(0));

			this.entryFilterHandler.clearFilterRKList(entryName);

			addCommonTag(span, entryName);
			span.addLocaleTag(PARAM_PROP, prop);
			span.fireEvent(EVENT_REMOVEALL);
		}
	}

	@Override
	public DynamicObjectCollection getEntryRowDataEntities(EntryProp prop) {
		// Loads the whole entry into the root's collection when it is empty, after flushing
		// pending row edits. Every row is tracked under its position i, so edits made through the
		// collection are written back. A non-empty collection is returned as it is, without a
		// cache read.
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "getEntryRowDataEntities")) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + prop.getName());
			DynamicObject dataEntity = getRootDataEntity();
			DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(dataEntity);
			if ((cols == null) || (cols.isEmpty())) {
				storeEntryChaned(prop);
				String[] strRows = getCacheClient().getList(getEntryCacheKey(prop.getName()));
				IDataEntityType itemType = prop.getItemType();
				DataEntityDeserializerOption option = new DataEntityDeserializerOption();
				option.setIncludeDataEntityState(true);
				DataEntitySerializer.deserializerFromListString(cols, itemType, strRows, option);
				setDataLoaded(itemType.getAlias(), true);
				if (cols != null) {
					this.refProvide.fillReferenceData(cols.toArray(), cols.getDynamicObjectType());
					setSeq(cols.getStartRowIndex(), cols, itemType);
					Map<Integer, DynamicObject> entry = new HashMap<Integer, DynamicObject>(32);
					for (int i = 0; i < cols.size(); i++) {
						entry.put(Integer.valueOf(i), cols.get(i));
					}
					this.localEntryRowCahe.put(prop.getName(), entry);
				}
			}
			
			addCommonTag(span, prop.getName());
			return cols;
		}
	}

	@Override
	public void release() {
		try (EntityTraceSpan span = EntityTracer.create(TYPE_NAME, "release")) {
			List<String> keys = new ArrayList<>(10);
			keys.add(getRootCacheKey());
			List<ICollectionProperty> properties = dt.getProperties()
					.getCollectionProperties(false);
			for (ICollectionProperty prop : properties) {
				keys.add(getEntryCacheKey(prop.getName()));
				if (prop instanceof EntryProp) {
					span.addTag(SPAN_TAG_DT + "." + prop.getName(), dt.getName() + "." + prop.getName());
				}
			}
			addCommonTag(span, "");
			log.debug("rootCacheKey:{}",getRootCacheKey());
			if (span.isRealtime()) {
				span.addLocaleTag("rootCacheKey", getRootCacheKey());
			}
			
			// 删除列表中所有key
			cache.remove(keys.toArray(new String[keys.size()]));
			cacheBO.remove(keys.toArray(new String[keys.size()]));
			cache.remove(getRedisModelCacheIsBigObjectKey());

			this.rootDataEntity = null;
			this.localEntryRowCahe = null;

		}
	}

	/**
	 * Uses the same options as storeAll, so appended and inserted rows are stored in the same
	 * format as a full store.
	 */
	private String[] serializerEntryRows(ICollectionProperty prop, List<DynamicObject> cols) {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(false);
		option.setIncludeCollectionProperty(true);
		option.setIncludeDataEntityState(true);

		return DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option);
	}

	/**
	 * Serializes a single row through the list serializer and returns its only element.
	 */
	private String serializerEntryRow(ICollectionProperty prop, DynamicObject o) {
		DataEntitySerializerOption option = new DataEntitySerializerOption();
		option.setIncludeComplexProperty(false);
		option.setIncludeCollectionProperty(true);
		option.setIncludeDataEntityState(true);

		List<DynamicObject> cols = new ArrayList<DynamicObject>(1);
		cols.add(o);

		return DataEntitySerializer.serializerToListString(prop.getItemType(), cols, option)[0];
	}

	@Override
	public boolean isChanged() {
		if (rootDataEntity != null && rootDataEntity.getLastDirty().length() > 0) {
			return true;
		}

		for (Map.Entry<String, Map<Integer, DynamicObject>> entry : this.localEntryRowCahe.entrySet()) {
			for (Map.Entry<Integer, DynamicObject> entryRow : entry.getValue().entrySet()) {
				DynamicObject rowDataEntity = entryRow.getValue();
				if (isEntryRowChanged(rowDataEntity)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void expireAfter(int timeout) {
		// 无缓存也返回（没有加载数据或清除后再次获取）
		if (getCacheClient(false) == null) {
			return;
		}
		getCacheClient().expireAfter(getRootCacheKey(), timeout);
		// The flag key always lives in the formmodel cache, whichever cache holds the data.
		cache.expireAfter(getRedisModelCacheIsBigObjectKey(), timeout);
		List<ICollectionProperty> properties = dt.getProperties()
				.getCollectionProperties(false);
		for (ICollectionProperty prop : properties) {
			if (!(prop instanceof DynamicLocaleProperty
					|| prop instanceof MulBasedataProp)) {
				getCacheClient().expireAfter(getEntryCacheKey(prop.getName()), timeout);
			}
		}
	}

	@Override
	public boolean isExistDataEntity() {
		if (rootDataEntity != null) {
			return true;
		}
		// 无缓存也返回（没有加载数据或清除后再次获取）
		if (getCacheClient(false) == null) {
			return false;
		}
		String strMain = getCacheClient().get(getRootCacheKey());
		return StringUtils.isNotBlank(strMain);
	}

	/**
	 * 设置span的公用Tag值
	 * 
	 * @param span
	 * @param entryName
	 */
	private void addCommonTag(EntityTraceSpan span, String entryName) {
		if (StringUtils.isNotEmpty(entryName)) {
			span.addTag(SPAN_TAG_DT, dt.getName() + "." + entryName);
		} else {
			span.addTag(SPAN_TAG_DT, dt.getName());
		}
		span.addLocaleTag(SPAN_LTAG_ROOTDATAENTITY, rootDataEntity);
		span.addLocaleTag(SPAN_LTAG_DT, dt);
	}
	
	@Override
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
		
		// Loads the whole entry, keeping its rows tracked, and hands it to the filter handler.
		// refProvide must be an AbstractFormDataModel.
		IDataEntityProperty prop = ((AbstractFormDataModel) refProvide).getProperty(entryKey);
		
		DynamicObjectCollection entryDataEntities = getEntryRowDataEntities((EntryProp) prop);

		entryFilterHandler.filterEntry(entryKey, queryParam, entryDataEntities);
	}

	@Override
	public int getFilterEntryRowCount(String entryKey) {
		// In filter-and-sort mode the count is the size of the filter row key list; otherwise it
		// is the full entry row count.
		if (((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey)) {
			ArrayList<Integer> filterRkList = entryFilterHandler.getFilterRkList(entryKey);
			return filterRkList.size();
		} else {
			return getEntryRowCount(entryKey);
		}
	}

	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {

		// In filter-and-sort mode, the indexes are positions in the filtered key list, and the end
		// is clipped to that list's size. Example: keys [4, 9, 15] with range 1 to 10 clip to 3
		// and read rows 9 and 15. Otherwise the range is read directly from the entry.
		boolean isFilterAndSortModel = ((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey);

		if (isFilterAndSortModel) {
			ArrayList<Integer> filterRkList = entryFilterHandler.getFilterRkList(entryKey);
			endRowIndex = Math.min(filterRkList.size(), endRowIndex);
			int[] rowIndexs = new int[(endRowIndex - startRowIndex)];
			for (int i = startRowIndex; i < endRowIndex; i++) {
				rowIndexs[i - startRowIndex] = filterRkList.get(i);
			}
			List<DynamicObject> dynamicObjects = getEntryRowDataEntitiesByRowkeys(entryKey, rowIndexs);
			return dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);
		}

		List<DynamicObject> dynamicObjects = getEntryRowDataEntities(entryKey, startRowIndex, endRowIndex);
		if (dynamicObjects == null) {
			return new DynamicObject[0];
		} else {
			return dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]);
		}

	}

	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		
		return entryFilterHandler.getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
	}
	
	@Override
	public List<Integer> getFilterIndexByRowKeys(String entryKey,List<Integer> rowkeyList) {
		// Outside filter-and-sort mode, the same list object is returned unchanged.
		boolean isFilterAndSortModel = ((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.getFilterIndexByRowKeys(entryKey, rowkeyList);
		}
		return rowkeyList;
	}

	@Override
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		// Outside filter-and-sort mode, the input list is returned as it is.
		boolean isFilterAndSortModel = ((AbstractFormDataModel) refProvide).isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.filterSortByRowKeys(entryKey, rowkeyList);
		}
		return rowkeyList;
	}

	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		return entryFilterHandler.isFilterAndSortModel(entryKey);
	}

	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		return entryFilterHandler.getEntryQueryParam(entryKey);
	}
	
	public RedisModelCache(IRefrencedataProvider refProvide, MainEntityType dt, String pageId) {
		// Touches no cache; the cache client and all data are resolved lazily on first use.
		this.pageId = pageId;
		this.dt = dt;
		this.refProvide = refProvide;
		if (this.refProvide instanceof AbstractFormDataModel) {
			entryFilterHandler = new EntryFilterHandler((AbstractFormDataModel) this.refProvide);
		}
	}
	
	private DistributeSessionlessCache getCacheClient() {
		// Throwing variant, used by every path that cannot continue without the page's cache.
		return getCacheClient(true);
	}
	
	/**
	 * Resolves the cache once from the flag key and keeps it. A missing flag means the page was
	 * never stored or has expired: the result is then null when throwError is false, and otherwise
	 * the page-invalid error.
	 */
	private DistributeSessionlessCache getCacheClient(boolean throwError) {
		if (useCache != null) {
			return useCache;
		}
		String str = cache.get(getRedisModelCacheIsBigObjectKey());
		if (StringUtils.isNotBlank(str)) {
			boolean isBig = Boolean.parseBoolean(str);
			useCache = isBig ? cacheBO : cache;
			return useCache;
		}
		if (!throwError) {
			return null;
		}
		KDException e = new KDException(
				new ErrorCode("bos.pageCacheInvalid", ResManager.loadKDString("页面未初始化或者已经过期，请重新打开---获取缓存连接客户端失败，键值:%s。", "RedisModelCache_3", "bos-entity-core")),
				getRootCacheKey());
		EntityTracer.addLocaleTag("pageId", pageId);
		EntityTracer.addLocaleTag(SPAN_LTAG_DT, dt);
		EntityTracer.throwException(e);
		throw e;
	}
	
	private void setCacheClientIsBigObjectFlag(Map<String, String[]> entryMap) {
		// Decides once per page which cache holds the data. When no flag exists, the largest row
		// count and the largest byte size of any single entry in the map are compared with the
		// limits. Example: one entry with 25000 rows is big, but two entries of 6,000,000 bytes
		// each are not, since only the per-entry maximum counts. The result is stored with the
		// page timeout.
		if (useCache != null) {
			return;
		}
		String key = getRedisModelCacheIsBigObjectKey();
		String str = cache.get(key);
		boolean isBig = false;
		if (StringUtils.isBlank(str)) {
			// Starting at -1 still makes an empty map store false.
			int rowsizeMax = -1;
			int bytesMax = 0;
			for (Map.Entry<String, String[]> keyValue : entryMap.entrySet()) {
				String[] strRows = keyValue.getValue();
				int bytes = 0;
				for (int i = 0; i < strRows.length; i++) {
					bytes = strRows[i].getBytes().length + bytes;
				}
				rowsizeMax = Math.max(rowsizeMax, strRows.length);
				bytesMax = Math.max(bytesMax, bytes);
			}
			if (rowsizeMax > SWITCH_TO_BIGCACHE_ENTRY_AMOUNT || bytesMax > SWITCH_TO_BIGCACHE_BYTES) {
				isBig = true;
			}
			cache.put(key, String.valueOf(isBig), CacheKeyUtil.getPageCacheKeyTimeout());
		} else {
			isBig = Boolean.parseBoolean(str);
		}
		
		useCache = isBig ? cacheBO : cache;
	}
	
	/**
	 * Flag key layout: account id, the literal redismodelcache.isbigobject, the entity name, then
	 * pageId.
	 */
	private String getRedisModelCacheIsBigObjectKey() {
		return String.format("%s.redismodelcache.isbigobject.%s.%s", CacheKeyUtil.getAcctId(), dt.getName(), pageId);
	}
	
	private void writeParallelRequestLog(DynamicObject obj, BitSet dirtyArray) {
		// Logs only when refProvide is an IDataModel, an object is given, dirty bits are set, and
		// the context variable formaction_parallelwebrequest is Boolean true.
		if (refProvide instanceof IDataModel == false
				|| obj == null || dirtyArray.length() <= 0) {
			return;
		}
		IDataModel dataModel = (IDataModel)refProvide;
		try {
			Object parallel = dataModel.getContextVariable("formaction_parallelwebrequest");
			if (!(parallel instanceof Boolean) 
					|| !(Boolean)parallel
					|| obj.getDataEntityType() == null) {
				return;
			}
			DataEntityPropertyCollection props = obj.getDataEntityType().getProperties();
			StringBuilder builder = new StringBuilder();
			builder.append("parallelwebrequest warnning:")
			.append("\r\n").append("dt:").append(obj.getDataEntityType().getExtendName())
			.append("\r\n").append("dirtyprops:").append("[");
			int proplength = props.size();
			int dirtyLength = dirtyArray.length();
			// Each set bit is printed as name(index). A bit at or beyond the property count prints
			// ??? with its index. No comma follows the highest set bit, because length() is that
			// bit plus one.
			for (int i = 0; i < dirtyArray.length(); i++) {
				if (dirtyArray.get(i)) {
					boolean indexOutOfBounds = (i >= proplength);
					builder.append(String.format("%s(%s)", indexOutOfBounds ? "???" : props.get(i).getName(), i));
					if (i < dirtyLength - 1) {
						builder.append(",");
					}
				}
			}
			builder.append("]");
			log.info(builder.toString());
			return;
		}catch (Exception e) {
			log.info("parallelwebrequest warnning:  exists dirtyArray , match prop error");
		}
	}
}
