package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/**
 * After rows were added to an entry: the new rows with their indexes, the insert position (-1
 * when appended) and whether they were inserted after a row.
 */
public class AfterAddRowEventArgs extends EntryEventArgs {

	private static final long serialVersionUID = 1L;

	/**
	 * The array is stored as passed, so every listener sees and can change the same array.
	 */
	private final RowDataEntity[] rowDataEntities;
	private final int insertRow;
	private final boolean insertAfter;

	public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities) {
		// -1 marks rows that were appended rather than inserted.
		this(entryProp, rowDataEntities, -1);
	}

	public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow) {
		// insertAfter defaults to false here.
		this(entryProp, rowDataEntities, insertRow, false);
	}

	public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rowDataEntities, int insertRow,
			boolean insertAfter) {
		super(entryProp);
		this.rowDataEntities = rowDataEntities;
		this.insertRow = insertRow;
		this.insertAfter = insertAfter;
	}

	public RowDataEntity[] getRowDataEntities() {
		return rowDataEntities;
	}

	public int getInsertRow() {
		return insertRow;
	}

	public boolean isInsertAfter() {
		return insertAfter;
	}
}
