package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Resolves a field path of a formula, such as material.name, to its properties: the first name
 * anywhere in the entity (header or entries), each further name in the type the previous
 * property refers to.
 */
public final class MemberVarParser {

	private MemberVarParser() {
	}

	/**
	 * Returns the properties along the path, stopping at the first name that does not resolve, so
	 * an unknown field gives an empty list. Entry fields resolve with or without includeEntry.
	 */
	public static List<DynamicProperty> findPropertys(MainEntityType entityType, String fieldPath,
			boolean includeEntry) {
		List<DynamicProperty> props = new ArrayList<>();
		IDataEntityType type = null;
		for (String name : fieldPath.trim().split("\\.")) {
			// Only the first name searches the whole entity; each later name is looked up only in
			// the type the previous property refers to.
			IDataEntityProperty prop = type == null ? entityType.findProperty(name) : type.getProperty(name);
			// An unknown or non-dynamic property ends the path. The list keeps what resolved so
			// far, so its size shows how far the path got.
			if (!(prop instanceof DynamicProperty)) {
				break;
			}
			props.add((DynamicProperty) prop);
			// A simple field has no type to continue into, so any further names are ignored: qty.x
			// gives just [qty].
			type = prop instanceof IComplexProperty ? ((IComplexProperty) prop).getComplexType() : null;
			if (type == null) {
				break;
			}
		}
		return props;
	}
}
