package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The collection property of an entry (a grid of rows) and the number of rows new data gets.
 */
public class EntryProp extends DynamicCollectionProperty {

	/**
	 * Starts at 0, so new data gets no rows until a count is set.
	 */
	private int defaultRows;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}

	public int getDefaultRows() {
		return defaultRows;
	}

	public void setDefaultRows(int defaultRows) {
		this.defaultRows = defaultRows;
	}
}
