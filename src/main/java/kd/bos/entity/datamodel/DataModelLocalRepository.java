/*
 * Keeps a form data model's root data package in memory and serves entry (grid) reads and edits
 * from it. Most entry operations first ask a lazily created cache repository whether that entry is
 * in paged table-cache mode; if it is, the call is handed to the cache repository. Otherwise the
 * local DynamicObjectCollection is edited, seq values are renumbered, the filter handler's row-key
 * list is kept in step, and deletions set the root's removed-items flag. Row indexes passed in are
 * absolute, while a local collection may hold only a window starting at getStartRowIndex, so most
 * methods subtract that start first. A property whose parent is an EntryType is a sub-entry,
 * reached through the current row of its parent entry.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IModelCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

/**
 * 本地数据仓储实现
 */
class DataModelLocalRepository implements IDataModelRepository {

	/**
	 * Root data package that every local read and write goes through; release sets it to null,
	 * after which isExistDataEntity returns false.
	 */
	private DynamicObject dataEntity;
	private AbstractFormDataModel model;
	/**
	 * Either passed to the second constructor or built on first use by getCacheRepository; it
	 * decides for each call whether work is done locally or delegated.
	 */
	private DataModelCacheRepository cacheRepository;
	/**
	 * Holds the per-entry row-key lists used for local filtering and sorting, so every local
	 * insert, move and delete below must keep it aligned with row positions.
	 */
	private EntryFilterHandler entryFilterHandler;

	/**
	 * Leaves cacheRepository null, so it is created from the model on first use.
	 */
	public DataModelLocalRepository(AbstractFormDataModel model, DynamicObject dataEntity) {
		this.model = model;
		this.dataEntity = dataEntity;
		this.entryFilterHandler = new EntryFilterHandler(this.model);
	}

	public DataModelLocalRepository(AbstractFormDataModel model, DynamicObject dataEntity,
									DataModelCacheRepository cacheRepository) {
		this(model, dataEntity);
		this.cacheRepository = cacheRepository;
	}

	/**
	 * Builds the cache repository once and reuses it, so every mode check in this class asks the
	 * same instance.
	 */
	private DataModelCacheRepository getCacheRepository() {
		if (cacheRepository == null) {
			cacheRepository = new DataModelCacheRepository(model);
		}
		return cacheRepository;
	}

	private IModelCache getCache() {
		return getCacheRepository().getCache();
	}

	@Override
	public void updateCache(String pageId) {
		IModelCache cache = getCache();
		// The whole entity and its removed-items flag are stored only when the main entity type
		// has at least one property.
		if (model.getDataEntityType().getProperties().size() > 0) {
			cache.storeAll(dataEntity);
			cache.setRemovedItemFlag(dataEntity.getDataEntityState().getRemovedItems());
		}
	}

	@Override
	public void updateEntryCache(String pageId, DynamicObjectCollection coll) {
		getCache().storeEntry(coll);
	}

	/**
	 * In local mode the rows are appended at the end; a missing entry collection, such as a
	 * sub-entry whose parent row is absent, makes the call do nothing.
	 */
	@Override
	public void addNewRows(String entryName, DynamicObject[] entryRows) {
		if (!getCacheRepository().isTableCacheAndSpiltPage(entryName)) {
			DynamicObjectCollection cols = getEntry(entryName);
			if (cols == null) {
				return;
			}
			for (DynamicObject entryRow : entryRows) {
				cols.add(entryRow);

				// Relies on each appended row already carrying its 1-based seq, so seq - 1 is its
				// absolute index; a row with seq 5 registers key 4.
				entryFilterHandler.appendRK(entryName, entryRow.getInt("seq") - 1);
			}
		} else {
			getCacheRepository().addNewRows(entryName, entryRows);
		}
	}

	@Override
	public void insertEntryRow(EntryProp prop, int row, DynamicObject entity) {
		// 没开分页缓存
		if (!getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			// The collection is changed first, then the row key is shifted, so the handler's keys
			// match the new positions.
			insertEntryRowsLocalHandle(prop, row, new DynamicObject[]{entity});

			// rkList处理选中的R或K方式排序过滤
			entryFilterHandler.insertRkBefore(prop.getName(), row);
		} else {
			getCacheRepository().insertEntryRow(prop, row, entity);
		}
	}

	@Override
	public void insertEntryRow(String entryKey, int row, DynamicObject[] entity) {
		// The key is looked up and cast to EntryProp, so it must name an entry property.
		EntryProp prop = (EntryProp) model.getProperty(entryKey);
		if (!getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			insertEntryRowsLocalHandle(prop, row, entity);

			// rkList处理选中的R或K方式排序过滤: one key for each inserted row, as the page cache adds them
			for (int i = 0; i < entity.length; i++) {
				// Example: inserting two rows at row 3 registers keys before positions 3 and 4,
				// matching where the rows landed.
				entryFilterHandler.insertRkBefore(prop.getName(), row + i);
			}
		} else {
			getCacheRepository().insertEntryRow(prop.getName(), row, entity);
		}
	}

	@Override
	public void appendEntryRows(EntryProp prop, int row, DynamicObject[] entryRows) {
		if (!getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			insertEntryRowsLocalHandle(prop, row, entryRows);

			// rkList处理选中的R或K方式排序过滤
			int[] rows = new int[entryRows.length];
			for (int i = 0; i < entryRows.length; i++) {
				// The local insert has just renumbered seq to start + position + 1, so seq - 1
				// gives each new row's absolute index; inserting two rows at row 2 with start 0
				// yields rows {2, 3}.
				rows[i] = entryRows[i].getInt("seq") - 1;
			}
			entryFilterHandler.insertRkAfter(prop.getName(), rows);
		} else {
			getCacheRepository().appendEntryRows(prop, row, entryRows);
		}
	}

	/**
	 * 插入多行分录：从row向前查找seq等于row+1的行并插在其位置，找不到时追加到末尾
	 */
	private void insertEntryRowsTableCacheHandle(EntryProp prop, int row, DynamicObject[] entryRows) {
		for (DynamicObject entity : entryRows) {
			DynamicObjectCollection cols = getEntry(prop.getName());

			IDataEntityProperty seqProp = cols.getDynamicObjectType().getProperty("seq");
			boolean success = false;
			for (int index = row; index >= 0; index--) {
				// The index < cols.size() test skips positions past the end of a short collection,
				// and only a row whose seq equals row + 1 is taken as the insert point.
				if (index < cols.size() && (Integer) seqProp.getValueFast(cols.get(index)) == row + 1) {
					cols.add(index, entity);
					success = true;
					break;
				}
			}
			if (!success) {
				cols.add(entity);
			}
		}
	}

	/**
	 * The absolute row is turned into a collection position by subtracting the window start, and
	 * offset places the rows one after another: start 0, row 2, rows A and B put A at 2 and B at
	 * 3.
	 */
	private void insertEntryRowsLocalHandle(EntryProp prop, int row, DynamicObject[] entryRows) {
		// 没开分页缓存; each row goes after the one before it, so the rows keep their given order.
		int offset = 0;
		for (DynamicObject entity : entryRows) {
			DynamicObjectCollection cols = getEntry(prop.getName());
			int start = cols.getStartRowIndex();
			cols.add(row - start + offset++, entity);
			// Renumbering after each add keeps seq equal to start + position + 1 for the whole
			// collection, which the seq-based index reads elsewhere depend on.
			reSetSubEntrySeqAfterDelete(start, cols, cols.getDynamicObjectType());
		}
	}

	/**
	 * Here the indexes are collection positions with no start subtraction; the block is copied
	 * out, removed and reinserted as a unit.
	 */
	@Override
	public void moveEntryBlockRows(EntryProp prop, int startIndex, int len, int toIndex) {
		if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			getCacheRepository().moveEntryBlockRows(prop, startIndex, len, toIndex);
			return;
		}
		DynamicObjectCollection cols = getEntry(prop.getName());
		// 获取要移动的行
		List<DynamicObject> rows = new ArrayList<>(len);
		for (int i = 0; i < len; i++) {
			rows.add(cols.get(startIndex + i));
		}

		// Each removal shifts the next block row into startIndex, so removing at the same position
		// len times takes out the whole block.
		for (int i = 0; i < len; i++) {
			// 移除原先的行
			cols.remove(startIndex);
		}
		// The block starts at toIndex when moved up and ends at toIndex when moved down.
		int to = toIndex > startIndex ? toIndex - len + 1 : toIndex;
		// Example: six rows, startIndex 1, len 2, toIndex 4 gives to = 3; after removal four rows
		// remain and the block is put at 3 and 4, ending at toIndex.
		for (int i = 0; i < len; i++) {
			// 插入到新位置
			cols.add(to + i, rows.get(i));
		}

		int start = cols.getStartRowIndex();
		// After renumbering, the entry property is marked dirty on the parent so the move is seen
		// as a change.
		reSetSubEntrySeqAfterDelete(start, cols, cols.getDynamicObjectType());
		((DynamicObject) cols.getParent()).getLastDirty().set(prop.getOrdinal(), true);
	}

	/**
	 * The indexes must be ascending: removal runs from the last one, so earlier indexes stay
	 * valid, and toIndex drops by one for each removed row at or before it.
	 */
	@Override
	public void moveEntryBlockRows(final EntryProp prop, int[] formIndexs, int toIndex) {
		if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
			getCacheRepository().moveEntryBlockRows(prop, formIndexs, toIndex);
			return;
		}
		DynamicObjectCollection cols = getEntry(prop.getName());
		// 获取entry上的移除标记
		Boolean removedFlag = ((DynamicObject) cols.getParent()).getDataEntityState().getRemovedItems();
		// 获取要移动的行
		List<DynamicObject> rows = new ArrayList<>(formIndexs.length);
		for (int i = 0; i < formIndexs.length; i++) {
			rows.add(cols.get(formIndexs[i]));
		}

		for (int i = formIndexs.length - 1; i >= 0; i--) {
			// 移除原先的行，最后的index
			cols.remove(formIndexs[i]);
			if (formIndexs[i] <= toIndex) {
				toIndex--;
			}
		}

		// Inserting in reverse at toIndex + 1 keeps the rows in their original order after the
		// target: rows 0..5, indexes {1, 2}, toIndex 4 leaves toIndex 2 and ends as 0, 3, 4, 1, 2,
		// 5.
		for (int i = formIndexs.length - 1; i >= 0; i--) {
			// 插入到新位置，最后的index的rows
			cols.add(toIndex + 1, rows.get(i));
		}

		int start = cols.getStartRowIndex();
		reSetSubEntrySeqAfterDelete(start, cols, cols.getDynamicObjectType());

		// 处理完之后，reset移除标记
		((DynamicObject) cols.getParent()).getDataEntityState().setRemovedItems(removedFlag);
	}

	/**
	 * Swaps two rows by absolute index and sets only their two seq values to new position + 1;
	 * swapping 0 and 2 gives the old row 0 seq 3.
	 */
	@Override
	public void swapEntryRow(String entryName, int rowIndex1, int rowIndex2) {
		if (getCacheRepository().isTableCacheAndSpiltPage(entryName)) {
			getCacheRepository().swapEntryRow(entryName, rowIndex1, rowIndex2);
			return;
		}
		DynamicObjectCollection col = getEntry(entryName);
		int start = col.getStartRowIndex();
		DynamicObject row1 = col.get(rowIndex1 - start);
		DynamicObject row2 = col.get(rowIndex2 - start);
		col.set(rowIndex1 - start, row2);
		col.set(rowIndex2 - start, row1);

		row1.set("seq", rowIndex2 + 1);
		row2.set("seq", rowIndex1 + 1);
	}

	/**
	 * Picks the row depth by which ancestor of the field is the main entity type: header fields
	 * return the root, entry fields the entry row, and deeper fields walk down through current
	 * rows; any other depth returns null.
	 */
	@Override
	public DynamicObject getDataEntityByField(IDataEntityProperty prop, int rowIndex, int parentRowIndex) {
		IDataEntityType parent1 = prop.getParent();
		IDataEntityType parent2 = parent1 != null ? parent1.getParent() : null;
		IDataEntityType parent3 = parent2 != null ? parent2.getParent() : null;
		IDataEntityType parent4 = parent3 != null ? parent3.getParent() : null;

		if (parent1 instanceof MainEntityType) {
			return this.dataEntity;
		} else if (parent2 instanceof MainEntityType) {
			String entryName = prop.getParent().getName();
			return getEntryRow(entryName, rowIndex);
		} else if (parent3 instanceof MainEntityType) {// 支持可变数据包两级字段编辑
			IDataEntityType entryType = parent2;
			IDataEntityType subEntryType = parent1;
			String entryTypeName = null;
			if ((entryType != null) && (StringUtils.isNotEmpty(entryType.getName()))) {
				entryTypeName = entryType.getName();
			}

			String subEntryTypeName = null;
			if ((entryType != null) && (StringUtils.isNotEmpty(subEntryType.getName()))) {
				subEntryTypeName = subEntryType.getName();
			}
			if (parentRowIndex < 0) {
				// A negative parentRowIndex falls back to the entry's current row.
				parentRowIndex = this.model.getEntryCurrentRowIndex(entryTypeName);
			}
			DynamicObject entryRow = getEntryRow(entryTypeName, parentRowIndex);
			if (entryRow == null) {
				return null;
			}
			IDataEntityProperty subEntryProp = this.model.getProperty(subEntryTypeName);
			DynamicObjectCollection subEntryRows = (DynamicObjectCollection) subEntryProp.getValueFast(entryRow);
			int subEntryRowIndex = rowIndex;
			// An out-of-range sub-entry index returns null instead of reading past the collection.
			if ((subEntryRows.size() <= subEntryRowIndex) || (subEntryRowIndex < 0)) {
				return null;
			}
			return subEntryRows.get(subEntryRowIndex);
		} else if (parent4 instanceof MainEntityType)// 支持可变数据包三级字段编辑
		{
			IDataEntityType entryType = parent3;
			IDataEntityType subEntryType = parent2;
			IDataEntityType linkEntryType = parent1;
			String entryTypeName = null;
			if ((entryType != null) && (StringUtils.isNotEmpty(entryType.getName()))) {
				entryTypeName = entryType.getName();
			}

			String subEntryTypeName = null;
			if ((entryType != null) && (StringUtils.isNotEmpty(subEntryType.getName()))) {
				subEntryTypeName = subEntryType.getName();
			}
			// At four levels the top entry always uses its current row; parentRowIndex picks the
			// sub-entry row, falling back to its current row when negative, and rowIndex picks the
			// linked row.
			int entryRowIndex = this.model.getEntryCurrentRowIndex(entryTypeName);
			if (entryTypeName == null) {
				return null;
			}
			DynamicObject entryRow = getEntryRow(entryTypeName, entryRowIndex);
			if (entryRow == null) {
				return null;
			}
			DynamicObjectCollection subEntryRows = entryRow.getDynamicObjectCollection(subEntryTypeName);
			int subEntryRowIndex = parentRowIndex >= 0 ? parentRowIndex : this.model.getEntryCurrentRowIndex(subEntryTypeName);

			if ((subEntryRows.size() <= subEntryRowIndex) || (subEntryRowIndex < 0)) {
				return null;
			}
			DynamicObject subEntryRow = subEntryRows.get(subEntryRowIndex);
			DynamicObjectCollection linkEntryRows = subEntryRow.getDynamicObjectCollection(linkEntryType.getName());
			int linkEntryRowIndex = rowIndex;
			if ((linkEntryRows.size() <= linkEntryRowIndex) || (linkEntryRowIndex < 0)) {
				return null;
			}
			return linkEntryRows.get(rowIndex);
		}
		return null;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		if (getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			return getCacheRepository().getEntryRowCount(entryKey);
		}
		DynamicObjectCollection col = getEntry(entryKey);
		// A missing collection, such as a sub-entry whose parent row is absent, counts as zero
		// rows.
		if (col == null) {
			return 0;
		}
		return col.getRowCount();
	}

	public DynamicObject getAll() {
		return dataEntity;
	}

	/**
	 * rowIndex is absolute; the row is removed at rowIndex - start, its key is dropped, seq is
	 * renumbered and the root is flagged as having removed items. An empty or missing collection
	 * leaves everything unchanged.
	 */
	public void deleteEntryRow(String entryKey, int rowIndex) {
		if (!getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			DynamicObjectCollection collection = getEntry(entryKey);
			if (collection == null || collection.size() == 0) {
				return;
			}
			int start = collection.getStartRowIndex();
			collection.remove(rowIndex - start);

			// rkList删除选中的R或K方式排序过滤
			entryFilterHandler.removeRK(entryKey, new int[]{rowIndex});

			reSetSubEntrySeqAfterDelete(start, collection, collection.getDynamicObjectType());
			this.setRemovedItemFlag(true);
		} else {
			getCacheRepository().deleteEntryRow(entryKey, rowIndex);
		}
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rows) {
		if (!getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			DynamicObjectCollection col = getEntry(entryKey);
			// A sorted copy is removed from the highest index down so earlier positions do not
			// shift: rows {4, 1} remove 4 then 1. The handler still receives the original array.
			int[] sorted_rows = Arrays.copyOf(rows, rows.length);
			Arrays.sort(sorted_rows);
			int start = col.getStartRowIndex();
			for (int i = rows.length - 1; i >= 0; i--) {
				col.remove(sorted_rows[i] - start);
			}

			// rkList删除选中的R或K方式排序过滤
			entryFilterHandler.removeRK(entryKey, rows);

			// 重新计算seq的值
			reSetSubEntrySeqAfterDelete(start, col, col.getDynamicObjectType());

			// The removed-items flag is set only when at least one row was given.
			if (rows.length > 0) {
				this.setRemovedItemFlag(true);
			}
		} else {
			getCacheRepository().deleteEntryRows(entryKey, rows);
		}
	}

	/**
	 * 删除子分录的数据行后，根据当前的行索引，重新设置seq的值
	 */
	private List<DynamicObject> reSetSubEntrySeqAfterDelete(int start, DynamicObjectCollection cols,
															IDataEntityType itemType) {
		// Each loaded row gets seq = start + position + 1, so a window starting at 20 numbers its
		// first row 21; a type with no seq property is left unchanged. The same collection is
		// returned.
		IDataEntityProperty propSeq = itemType.getProperties().get("seq");
		if (propSeq != null) {
			for (int i = 0; i < cols.size(); i++) {
				propSeq.setValueFast(cols.get(i), start + (i + 1));
			}
		}
		return cols;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		// In paged mode the cache data and the loaded local collection are both cleared; in local
		// mode the filter keys are reset and the root is flagged as having removed items.
		if (getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			getCacheRepository().deleteEntryData(entryKey);
			DynamicObjectCollection col = getEntry(entryKey);
			col.clear();
		} else {
			DynamicObjectCollection col = getEntry(entryKey);
			col.clear();

			// rkList删除选中的R或K方式排序过滤
			entryFilterHandler.clearFilterRKList(entryKey);

			this.setRemovedItemFlag(true);
		}
	}

	/**
	 * 获取分录中的一行
	 *
	 * @param entryKey 分录字段
	 * @param rowIndex 行号，行号从0开始
	 * @return DynamicObject
	 */
	@Override
	public DynamicObject getEntryRow(String entryKey, int rowIndex) {
		// A null key returns null; sub-entries are read from the parent entry's current row,
		// shifted by the sub-collection's own start.
		if (entryKey == null) {
			return null;
		}
		IDataEntityProperty prop = model.getProperty(entryKey);
		if (prop.getParent() instanceof EntryType) {// 支持可变数据包两级字段编辑
			String parentName = prop.getParent().getName();
			int parentIndex = model.getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getEntryRow(parentName, parentIndex);
			if (parentRow == null) {
				return null;
			}
			DynamicObjectCollection coll = (DynamicObjectCollection) prop.getValueFast(parentRow);
			int start = coll.getStartRowIndex();
			return coll.get(rowIndex - start);
		} else if (prop instanceof EntryProp) {
			// In paged table-cache mode the row is read from the cache repository, which finds it
			// by seq (the loaded collection skips the rows not read, and moves leave first-batch
			// rows apart). Otherwise it comes from the local collection, and an index outside the
			// loaded window returns null.
			if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
				return getCacheRepository().getEntryRow(entryKey, rowIndex);
			}
			DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(this.dataEntity);
			int start = cols.getStartRowIndex();
			rowIndex -= start;
			if ((rowIndex >= cols.size()) || (rowIndex < 0)) {
				return null;
			}
			return cols.get(rowIndex);
		} else {
			return null;
		}
	}

	/**
	 * 获取分录中的一行
	 *
	 * @param entryKey       分录字段
	 * @param rowIndex       行号，行号从0开始
	 * @param parentRowIndex 父分录的当前行号
	 * @return DynamicObject
	 */
	@Override
	public DynamicObject getEntryRow(String entryKey, int rowIndex, int parentRowIndex) {
		// Same as the two-argument form except that parentRowIndex picks the parent row, with -1
		// meaning the parent's current row; a null key is not checked here.
		IDataEntityProperty prop = this.model.getProperty(entryKey);
		if (prop.getParent() instanceof EntryType) {// 支持可变数据包两级字段编辑
			String parentName = prop.getParent().getName();
			if (parentRowIndex == -1) {
				parentRowIndex = model.getEntryCurrentRowIndex(parentName);
			}
			DynamicObject parentRow = getEntryRow(parentName, parentRowIndex);
			if (parentRow == null) {
				return null;
			}
			DynamicObjectCollection coll = (DynamicObjectCollection) prop.getValueFast(parentRow);
			int start = coll.getStartRowIndex();
			return coll.get(rowIndex - start);
		} else if (prop instanceof EntryProp) {
			if (getCacheRepository().isTableCacheAndSpiltPage(prop.getName())) {
				return getCacheRepository().getEntryRow(entryKey, rowIndex);
			}
			DynamicObjectCollection cols = (DynamicObjectCollection) prop.getValueFast(this.dataEntity);
			int start = cols.getStartRowIndex();
			rowIndex -= start;
			if ((rowIndex >= cols.size()) || (rowIndex < 0)) {
				return null;
			}
			return cols.get(rowIndex);
		} else {
			return null;
		}
	}

	@Override
	public DynamicObjectCollection getEntry(String entryKey) {
		// No paging check is made, so this returns whatever collection is held locally, or null
		// for a sub-entry whose parent current row is missing.
		IDataEntityProperty prop = this.model.getProperty(entryKey);
		if (prop.getParent() instanceof EntryType) {// 支持可变数据包两级字段编辑
			String parentName = prop.getParent().getName();
			int parentIndex = this.model.getEntryCurrentRowIndex(parentName);
			DynamicObject parentRow = getEntryRow(parentName, parentIndex);
			if (parentRow == null) {
				return null;
			}
			return (DynamicObjectCollection) prop.getValueFast(parentRow);
		} else {
			return (DynamicObjectCollection) prop.getValueFast(dataEntity);
		}
	}

	@Override
	public DynamicObject getRootEntity() {
		return dataEntity;
	}

	@Override
	public DynamicObject[] getEntry(String entryKey, int startRowIndex, int endRowIndex) {
		// In paged table-cache mode the rows are read by seq from the cache repository.
		if (getCacheRepository().isTableCacheAndSpiltPage(entryKey)) {
			return getCacheRepository().getEntry(entryKey, startRowIndex, endRowIndex);
		}

		DynamicObjectCollection cols = getEntry(entryKey);
		// An empty array is returned when the collection is missing, has no rows, or holds no
		// loaded rows although its window starts after 0.
		if ((cols == null) || (cols.getRowCount() == 0) || (cols.size() == 0 && cols.getStartRowIndex() > 0)) {
			return new DynamicObject[0];
		}

		// startRowIndex is inclusive and endRowIndex exclusive, both absolute; with start 10, a
		// request for 12..20 on 5 loaded rows gives 2..10, clamped to 2..5, which is rows 12 to
		// 14.
		int startRow = startRowIndex - cols.getStartRowIndex();
		int endRow = endRowIndex - cols.getStartRowIndex();
		List<DynamicObject> ret;
		if ((startRow == 0) && (endRow == cols.size())) {
			ret = cols;
		} else {
			if (endRow > cols.size()) {
				endRow = cols.size();
			}
			ret = cols.subList(startRow, endRow);
		}

		return ret.toArray(new DynamicObject[ret.size()]);
	}

	public void setRemovedItemFlag(Boolean b) {
		// Set on the root after local deletes so that removed rows are known when the data is
		// saved or cached.
		this.dataEntity.getDataEntityState().setRemovedItems(b);
	}

	@Override
	public void release() {
		this.dataEntity = null;
	}

	@Override
	public void cacheExpireAfter(int timeout) {
	}

	@Override
	public boolean isExistDataEntity() {
		return this.dataEntity != null;
	}

	/**
	 * 对分录进行过滤，过滤的范围是所有的分录行，过滤的结果缓存在rkList(R+K)。
	 */
	@Override
	public void filterEntry(String entryKey, EntryQueryParam queryParam) {
		// Any table-cache mode, paged or not, sends filtering to the cache repository; otherwise
		// the local handler filters every row of the entry and keeps the result as row keys.
		if (getCacheRepository().isTableCache()) {
			getCacheRepository().filterEntry(entryKey, queryParam);
		} else {
			this.entryFilterHandler.filterEntry(entryKey, queryParam, getEntry(entryKey));
		}
	}

	/**
	 * 获取过滤分录的行数
	 * 表格缓存模式下获得已经在表格缓存上执行完的过滤结果
	 * 不是表格缓存模式下获得在本地执行过滤结果
	 */
	@Override
	public int getFilterEntryRowCount(String entryKey) {
		// Order matters: table-cache results first, then the local filter result when the entry is
		// in filter/sort mode, and otherwise the plain row count.
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().getFilterEntryRowCount(entryKey);
		}
		if (this.model.isFilterAndSortModel(entryKey)) {
			return entryFilterHandler.getFilterEntryRowCount(entryKey, getEntry(entryKey));
		}

		return getEntryRowCount(entryKey);
	}

	/**
	 * 分录过滤后的查询，按R+K的顺序查询数据行
	 */
	@Override
	public DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex) {
		// Without filter/sort mode this falls through to the plain range read, so the absolute
		// indexes address rows directly.
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().getFilterEntryRows(entryKey, startRowIndex, endRowIndex);
		}

		boolean isFilterAndSortModel = this.model.isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.getFilterEntryRows(entryKey, startRowIndex, endRowIndex, getEntry(entryKey));
		}

		return getEntry(entryKey, startRowIndex, endRowIndex);
	}

	@Override
	public List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex) {
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
		}

		// Unlike its neighbours, the local branch asks the handler directly without checking
		// filter/sort mode.
		return entryFilterHandler.getFilterEntryRowKeys(entryKey, startRowIndex, endRowIndex);
	}

	@Override
	public List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().getFilterIndexByRowKeys(entryKey, rowkeyList);
		}

		// When the entry is not in filter/sort mode the keys come back unchanged, each key serving
		// as its own index.
		boolean isFilterAndSortModel = this.model.isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.getFilterIndexByRowKeys(entryKey, rowkeyList);
		}

		return rowkeyList;
	}

	/**
	 * 单据排序功能，直接对R或K按传参方式过滤排序
	 */
	@Override
	public List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList) {
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().filterSortByRowKeys(entryKey, rowkeyList);
		}

		// Without filter/sort mode the given keys are returned in their given order, unsorted.
		boolean isFilterAndSortModel = this.model.isFilterAndSortModel(entryKey);
		if (isFilterAndSortModel) {
			return entryFilterHandler.filterSortByRowKeys(entryKey, rowkeyList);
		}

		return rowkeyList;
	}

	@Override
	public boolean isFilterAndSortModel(String entryKey) {
		// In table-cache mode the mode is read from the cache repository rather than the local
		// handler.
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().isFilterAndSortModel(entryKey);
		}
		return this.entryFilterHandler.isFilterAndSortModel(entryKey);
	}

	@Override
	public EntryQueryParam getEntryQueryParam(String entryKey) {
		// The query parameter comes from whichever side holds the filter state: the cache
		// repository in table-cache mode, otherwise the local handler.
		if (getCacheRepository().isTableCache()) {
			return getCacheRepository().getEntryQueryParam(entryKey);
		}
		return this.entryFilterHandler.getEntryQueryParam(entryKey);
	}
}
