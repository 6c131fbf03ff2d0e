package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * After rows were dragged together to a target row: the dragged indexes, with tree children in
 * allIndexs, and the row count.
 */
public class AfterTogetherMoveEntryRowEventArgs extends BeforeTogetherMoveEntryRowEventArgs {

	private static final long serialVersionUID = 1L;

	/**
	 * allIndexs can be longer than fromIndexs when dragged rows have children.
	 */
	private final int[] allIndexs;
	private final int rowCount;

	public AfterTogetherMoveEntryRowEventArgs(EntryProp entryProp, int[] fromIndexs, int toIndex, int[] allIndexs,
			int rowCount) {
		// Extends the before-event, so fromIndexs and toIndex read the same way in both. allIndexs
		// adds the tree children.
		super(entryProp, fromIndexs, toIndex);
		this.allIndexs = allIndexs;
		this.rowCount = rowCount;
	}

	public int[] getAllIndexs() {
		return allIndexs;
	}

	public int getRowCount() {
		return rowCount;
	}
}
