package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The values a formula sees for one row of an entity: a field key, or a dotted path through
 * referenced objects (material.name), is read from the row, or from its parent rows up to the
 * header when the row has no such field.
 */
public class RowDataModel {

	private final String entityKey;
	private final MainEntityType entityType;
	private final IDataModel model;
	private DynamicObject rowContext;

	public RowDataModel(String entityKey, MainEntityType entityType) {
		this.entityKey = entityKey;
		this.entityType = entityType;
		this.model = null;
	}

	public RowDataModel(String entityKey, IDataModel model) {
		this.entityKey = entityKey;
		this.entityType = model.getDataEntityType();
		this.model = model;
	}

	public void setRowContext(DynamicObject row) {
		this.rowContext = row;
	}

	/**
	 * Returns false when the path does not resolve to a field.
	 */
	public boolean tryGetValue(String key, OutValue<Object> value) {
		String[] path = key.split("\\.");
		Object owner = rowContext != null ? rowContext : model == null ? null : model.getDataEntity();
		while (owner instanceof DynamicObject && !((DynamicObject) owner).containsProperty(path[0])) {
			owner = ((DynamicObject) owner).getParent();
		}
		Object v = owner;
		for (String name : path) {
			if (!(v instanceof DynamicObject) || !((DynamicObject) v).containsProperty(name)) {
				return false;
			}
			v = ((DynamicObject) v).get(name);
		}
		value.set(v);
		return true;
	}
}
