package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The type of the rows of a tree entry; the "pid" property holds the parent row's key.
 */
public class TreeEntryType extends EntryType implements ITreeEntryType {

	public TreeEntryType(String name) {
		super(name);
	}

	@Override
	public IDataEntityProperty getPidProperty() {
		// Looked up by name on each call; the type must declare a property named "pid".
		return getProperty("pid");
	}
}
