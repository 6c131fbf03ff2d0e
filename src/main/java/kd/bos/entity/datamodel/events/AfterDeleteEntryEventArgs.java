package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

/**
 * After every row of an entry was deleted.
 */
public class AfterDeleteEntryEventArgs extends EntryEventArgs {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries no row indexes, because every row went.
	 */
	public AfterDeleteEntryEventArgs(EntryProp entryProp) {
		super(entryProp);
	}
}
