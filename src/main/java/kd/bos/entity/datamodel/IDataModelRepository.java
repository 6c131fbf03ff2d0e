/*
 * Declares the storage operations a model uses for its root entity and its entry rows: counting,
 * adding, inserting, moving, swapping, deleting and reading rows by index or by range, keeping the
 * cache up to date, and a filter mode that has its own row count, row ranges and row keys apart
 * from the plain entry.
 */
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;

/**
 * Where a model's data lives: in memory (DataModelLocalRepository) or in the page cache
 * (DataModelCacheRepository). Row indexes are absolute and 0-based; end indexes are exclusive.
 */
public interface IDataModelRepository {

	DynamicObject getRootEntity();

	boolean isExistDataEntity();

	int getEntryRowCount(String entryKey);

	void addNewRows(String entryKey, DynamicObject[] entryRows);

	void insertEntryRow(String entryKey, int row, DynamicObject[] entryRows);

	void insertEntryRow(EntryProp prop, int row, DynamicObject entryRow);

	void appendEntryRows(EntryProp prop, int row, DynamicObject[] entryRows);

	void moveEntryBlockRows(EntryProp prop, int startIndex, int len, int toIndex);

	void moveEntryBlockRows(EntryProp prop, int[] formIndexs, int toIndex);

	void swapEntryRow(String entryKey, int rowIndex1, int rowIndex2);

	DynamicObject getDataEntityByField(IDataEntityProperty prop, int rowIndex, int parentRowIndex);

	void deleteEntryRows(String entryKey, int[] rows);

	void deleteEntryData(String entryKey);

	DynamicObject getEntryRow(String entryKey, int rowIndex);

	DynamicObject getEntryRow(String entryKey, int rowIndex, int parentRowIndex);

	DynamicObjectCollection getEntry(String entryKey);

	/**
	 * Under the exclusive end rule, startRowIndex 2 and endRowIndex 5 give rows 2, 3 and 4, and
	 * equal start and end give an empty range.
	 */
	DynamicObject[] getEntry(String entryKey, int startRowIndex, int endRowIndex);

	void release();

	void cacheExpireAfter(int timeout);

	void updateCache(String pageId);

	void updateEntryCache(String pageId, DynamicObjectCollection colls);

	/**
	 * The filter-mode queries below work on the rows this call selects for the entry key, not on
	 * the whole entry.
	 */
	void filterEntry(String entryKey, EntryQueryParam queryParam);

	int getFilterEntryRowCount(String entryKey);

	/**
	 * Takes a range the way the ranged getEntry does, but counts it over the filtered rows.
	 */
	DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex);

	List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex);

	List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList);

	List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList);

	boolean isFilterAndSortModel(String entryKey);

	EntryQueryParam getEntryQueryParam(String entryKey);
}
