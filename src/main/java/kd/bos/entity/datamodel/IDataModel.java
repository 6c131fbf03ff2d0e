package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * A form's data model: one bill of an entity type, its field values and entry rows, with events
 * on every change; kept between requests in the page cache under its page id. Row indexes are
 * 0-based; -1 stands for the header, or for an entry's current row.
 *
 * @see AbstractFormDataModel
 * @see FormDataModel
 */
public interface IDataModel {

	String getPageId();

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String name);

	<T> T getContextVariable(String name);

	/**
	 * Builds the new data entity. create() is the other entry point to a fresh bill.
	 */
	Object createNewData();

	void create();

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	Object getValue(String propName);

	/**
	 * A rowIndex of -1 reads the entry's current row, not a fixed position.
	 */
	Object getValue(String propName, int rowIndex);

	Object getValue(String propName, int rowIndex, int parentRowIndex);

	void setValue(String propName, Object value);

	void setValue(String propName, Object value, int rowIndex);

	void setValue(String propName, Object value, int rowIndex, int parentRowIndex);

	void setValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value);

	void setCombinedValue(String combinedKey, String valueKey, Object value, int row);

	void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number);

	void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number,
			boolean isShowApproved);

	void setItemValueByNumber(IDataEntityProperty property, DynamicObject dataEntity, String number,
			List<QFilter> qFilters);

	/**
	 * Starts initialization. endInit ends it, and isInitialized reports the state.
	 */
	void beginInit();

	void endInit();

	boolean isInitialized();

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	void setEntryCurrentRowIndex(String entryKey, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry);

	void copyEntryRow(String entryKey, int[] row, boolean isCopyLinkEntry, boolean nextPos);

	int moveEntryRowUp(String entryKey, int index);

	void moveEntryRowsUp(String entryKey, int[] rowIndexs);

	int moveEntryRowDown(String entryKey, int index);

	void moveEntryRowsDown(String entryKey, int[] rowIndexs);

	boolean getDataChanged();

	boolean getDirty();

	void clearDirty();

	void clearDirty(String entityKey, int row);

	void clearNoDataRow();

	void forceClearNoDataRow();

	void release();

	/**
	 * Whether the page keeps its entry rows in the database work table (TableModelCache) instead of
	 * Redis; off unless a model turns it on.
	 */
	default boolean useTableCache() {
		// A model that pages rows through TableModelCache overrides this to return true.
		return false;
	}

	/**
	 * How many entry rows a page of a split-page entry holds. A model that pages its entries
	 * overrides it; the default sets no limit (kept small enough that adding a row index cannot
	 * overflow).
	 */
	default int getEntryPageSize() {
		// Integer.MAX_VALUE / 2 is 1073741823. Adding two values that size gives 2147483646, which
		// is still within int.
		return Integer.MAX_VALUE / 2;
	}
}
