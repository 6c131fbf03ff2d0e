/*
 * Hands beforeDeleteRow listeners the indexes of the rows about to go; the cancel flag comes from
 * EntryEventArgs.
 */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Before entry rows are deleted; cancel keeps them.
 */
public class BeforeDeleteRowEventArgs extends EntryEventArgs {

	private static final long serialVersionUID = 1L;

	private final int[] rowIndexs;

	public BeforeDeleteRowEventArgs(EntryProp entryProp, int[] rowIndexs) {
		super(entryProp);
		// The array is stored as given, not copied.
		this.rowIndexs = rowIndexs;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}
}
