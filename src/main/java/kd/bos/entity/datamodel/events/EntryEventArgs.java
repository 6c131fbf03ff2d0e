package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

/**
 * Base of the entry-row events: the entry property, and a cancel flag that the before-events
 * read.
 */
public abstract class EntryEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final EntryProp entryProp;
	/**
	 * False unless a listener sets it.
	 */
	private boolean cancel;

	protected EntryEventArgs(EntryProp entryProp) {
		// The entry property is the EventObject source, so a null entryProp throws
		// IllegalArgumentException.
		super(entryProp);
		this.entryProp = entryProp;
	}

	public EntryProp getEntryProp() {
		return entryProp;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
