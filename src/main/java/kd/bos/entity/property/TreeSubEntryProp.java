package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The collection property of a sub-entry whose rows form a tree.
 */
public class TreeSubEntryProp extends SubEntryProp implements ITreeEntryProp {

	public TreeSubEntryProp(String name, DynamicObjectType itemType) {
		// The tree helpers for these rows are TreeEntryProp's static methods.
		super(name, itemType);
	}
}
