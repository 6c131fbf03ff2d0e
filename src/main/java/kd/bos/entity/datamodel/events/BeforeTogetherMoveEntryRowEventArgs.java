package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Before rows are dragged together to a target row; cancel keeps them in place.
 */
public class BeforeTogetherMoveEntryRowEventArgs extends EntryEventArgs {

	private static final long serialVersionUID = 1L;

	private final int[] fromIndexs;
	/**
	 * Index of the target row that the dragged rows move to.
	 */
	private final int toIndex;

	public BeforeTogetherMoveEntryRowEventArgs(EntryProp entryProp, int[] fromIndexs, int toIndex) {
		super(entryProp);
		this.fromIndexs = fromIndexs;
		this.toIndex = toIndex;
	}

	public int[] getFromIndexs() {
		return fromIndexs;
	}

	public int getToIndex() {
		return toIndex;
	}
}
