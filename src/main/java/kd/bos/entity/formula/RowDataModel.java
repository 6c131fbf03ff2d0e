package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * The values a formula sees for one row of an entity: a field key, or a dotted path through
 * referenced objects (material.name), is read from the row, or from its parent rows up to the
 * header when the row has no such field. Without a row, the model's header is read.
 */
public class RowDataModel {

	private final IDataModel model;
	private DynamicObject rowContext;

	public RowDataModel(String entityKey, MainEntityType entityType) {
		// This constructor keeps no model, so without a row context no path resolves and
		// tryGetValue returns false.
		this.model = null;
	}

	public RowDataModel(String entityKey, IDataModel model) {
		this.model = model;
	}

	public void setRowContext(DynamicObject row) {
		this.rowContext = row;
	}

	/**
	 * Returns false when the path does not resolve to a field; a path through an empty reference
	 * resolves to null.
	 */
	public boolean tryGetValue(String key, OutValue<Object> value) {
		String[] path = key.split("\\.");
		// The row when one is set, otherwise the model's header.
		Object owner = rowContext != null ? rowContext : model == null ? null : model.getDataEntity();
		// Climbs to the first parent that has the first name; later names do not affect which
		// owner is chosen.
		while (owner instanceof DynamicObject && !((DynamicObject) owner).containsProperty(path[0])) {
			owner = ((DynamicObject) owner).getParent();
		}
		Object v = owner;
		IDataEntityType type = owner instanceof DynamicObject ? ((DynamicObject) owner).getDataEntityType() : null;
		for (String name : path) {
			IDataEntityProperty prop = type == null ? null : type.getProperty(name);
			if (prop == null) {
				return false;
			}
			// Once a reference is empty, the rest of the path is still checked against the types
			// but yields null.
			v = v == null ? null : prop.getValue(v);
			type = prop instanceof IComplexProperty ? ((IComplexProperty) prop).getComplexType() : null;
		}
		value.set(v);
		return true;
	}
}
