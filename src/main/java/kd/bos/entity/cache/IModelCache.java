package kd.bos.entity.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.exception.KDException;

/**
 * A page's model data kept between requests: the header and the entry rows of one bill, under
 * the page id. RedisModelCache keeps it in Redis, TableModelCache in a database work table. Row
 * indexes are absolute and 0-based; end indexes are exclusive.
 */
public interface IModelCache {

	DynamicObject getRootDataEntity();

	DynamicObject getAll();

	DynamicObject getEntryRowDataEntity(String entryKey, int rowIndex);

	/**
	 * From startRowIndex up to, not including, endRowIndex: 0 and 3 give rows 0, 1 and 2.
	 */
	List<DynamicObject> getEntryRowDataEntities(String entryKey, int startRowIndex, int endRowIndex);

	DynamicObjectCollection getEntryRowDataEntities(EntryProp prop);

	int getEntryRowCount(String entryKey);

	void appendEntryRows(String entryKey, DynamicObject[] rows);

	/**
	 * Inserts rows that follow the row before rowIndex; by default the same as inserting them at
	 * rowIndex.
	 */
	default void appendEntryRows(String entryKey, int rowIndex, DynamicObject[] rows) {
		insertEntryRows(entryKey, rowIndex, rows);
	}

	void insertEntryRows(String entryKey, int rowIndex, DynamicObject[] rows);

	void delEntryRows(String entryKey, int[] rowIndices);

	void deleteEntryData(String entryKey);

	void swapEntryRow(String entryKey, int rowIndex1, int rowIndex2);

	/**
	 * Moves rows startIndex through startIndex + len - 1: start 2 with len 3 moves rows 2, 3 and
	 * 4.
	 */
	void moveEntryBlockRows(String entryKey, int startIndex, int len, int toIndex);

	void moveEntryBlockRows(String entryKey, int[] formIndexs, int toIndex);

	void storeAll(DynamicObject dataEntity);

	void storeChanged();

	void storeEntry(DynamicObjectCollection cols);

	boolean isChanged();

	void release();

	void expireAfter(int timeout);

	void setRemovedItemFlag(Boolean flag);

	/**
	 * Whether the page holds data; by default, whether its header can be read.
	 */
	default boolean isExistDataEntity() {
		try {
			// Only a KDException counts as no data; other exceptions propagate.
			return getRootDataEntity() != null;
		} catch (KDException e) {
			return false;
		}
	}

	void filterEntry(String entryKey, EntryQueryParam queryParam);

	int getFilterEntryRowCount(String entryKey);

	DynamicObject[] getFilterEntryRows(String entryKey, int startRowIndex, int endRowIndex);

	List<Integer> getFilterEntryRowKeys(String entryKey, int startRowIndex, int endRowIndex);

	List<Integer> getFilterIndexByRowKeys(String entryKey, List<Integer> rowkeyList);

	List<Integer> filterSortByRowKeys(String entryKey, List<Integer> rowkeyList);

	boolean isFilterAndSortModel(String entryKey);

	EntryQueryParam getEntryQueryParam(String entryKey);
}
