package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The collection property of the rows linking a row to its source rows.
 */
public class LinkEntryProp extends EntryProp {

	public LinkEntryProp(String name, DynamicObjectType itemType) {
		// Starts with no default rows, as any entry does.
		super(name, itemType);
	}
}
