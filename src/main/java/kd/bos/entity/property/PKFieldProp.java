package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A property holding the primary key of a referenced entity, named after the reference field
 * with "_id" (for example "material_id" beside "material").
 */
public class PKFieldProp extends DynamicProperty {

	public PKFieldProp(String name, Class<?> propertyType) {
		// No default, so the key stays null until a reference writes it.
		super(name, propertyType, null);
	}
}
