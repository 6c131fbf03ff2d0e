package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.IFieldHandle;

/**
 * The type of a header, entry or sub-entry of a form's data.
 */
public class EntityType extends DynamicObjectType {

	public EntityType(String name) {
		super(name);
	}

	/** The field properties (those handled as form fields) by name, in ordinal order. */
	public Map<String, IDataEntityProperty> getFields() {
		// A new map on every call, so changing it does not touch the type.
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty prop : getProperties()) {
			if (prop instanceof IFieldHandle) {
				fields.put(prop.getName(), prop);
			}
		}
		return fields;
	}
}
