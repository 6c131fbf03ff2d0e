package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An entry row with its 0-based index, as the add-row event reports it.
 */
public class RowDataEntity {

	/**
	 * The index at the time the event was built. Later inserts or deletes do not update it.
	 */
	private final int rowIndex;
	private final DynamicObject dataEntity;

	public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}
}
