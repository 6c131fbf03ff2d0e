package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The collection property of a sub-entry: rows under each row of an entry.
 */
public class SubEntryProp extends EntryProp {

	public SubEntryProp(String name, DynamicObjectType itemType) {
		// Takes EntryProp's default row count, which is 0 until set.
		super(name, itemType);
	}
}
