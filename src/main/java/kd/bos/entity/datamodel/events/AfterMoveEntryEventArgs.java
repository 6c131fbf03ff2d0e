package kd.bos.entity.datamodel.events;

import java.util.List;

import kd.bos.entity.property.EntryProp;

/**
 * After entry rows were moved up, down, to the top or to the bottom: the moved indexes, the row
 * count and, for tree entries, how far each row went.
 */
public class AfterMoveEntryEventArgs extends EntryEventArgs {

	private static final long serialVersionUID = 1L;

	private final int[] rowIndexs;
	private final int rowCount;
	/**
	 * Null unless setSteps was called, so listeners must allow null, as it is for non-tree
	 * entries.
	 */
	private List<Integer> steps;

	/**
	 * rowIndexs is kept as passed and shared with every listener.
	 */
	public AfterMoveEntryEventArgs(EntryProp entryProp, int[] rowIndexs, int rowCount) {
		super(entryProp);
		this.rowIndexs = rowIndexs;
		this.rowCount = rowCount;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public int getRowCount() {
		return rowCount;
	}

	public List<Integer> getSteps() {
		return steps;
	}

	public void setSteps(List<Integer> steps) {
		this.steps = steps;
	}
}
