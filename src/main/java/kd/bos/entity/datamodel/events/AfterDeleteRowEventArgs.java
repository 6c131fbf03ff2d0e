package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * After entry rows were deleted: their indexes and, in filter mode, the row key shown before the
 * first of them (-1 none, -2 not determined).
 */
public class AfterDeleteRowEventArgs extends EntryEventArgs {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored and returned as passed, not copied.
	 */
	private final int[] rowIndexs;
	private final int previousRowKey;

	/**
	 * Accepts previousRowKey -1 or -2 in addition to real keys.
	 */
	public AfterDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs, int previousRowKey) {
		super(entryProp);
		this.rowIndexs = rowIndexs;
		this.previousRowKey = previousRowKey;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public int getPreviousRowKey() {
		return previousRowKey;
	}
}
