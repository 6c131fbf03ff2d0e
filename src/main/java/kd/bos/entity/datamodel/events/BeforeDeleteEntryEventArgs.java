package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * Before every row of an entry is deleted; cancel keeps them.
 */
public class BeforeDeleteEntryEventArgs extends EntryEventArgs {

	private static final long serialVersionUID = 1L;

	/**
	 * Setting cancel on this argument keeps every row.
	 */
	public BeforeDeleteEntryEventArgs(EntryProp entryProp) {
		super(entryProp);
	}
}
