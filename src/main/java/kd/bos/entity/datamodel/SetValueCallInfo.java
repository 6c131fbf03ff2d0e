/*
 * Pairs a row object with a property so that two writes to one cell compare equal. Both equals and
 * hashCode use reference identity, so two distinct row objects with the same content count as
 * different cells.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One cell being written: the row object (by identity) and the property.
 */
public class SetValueCallInfo {

	private final DynamicObject dataEntity;
	private final DynamicProperty property;

	public SetValueCallInfo(DynamicObject dataEntity, DynamicProperty property) {
		this.dataEntity = dataEntity;
		this.property = property;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SetValueCallInfo && ((SetValueCallInfo) o).dataEntity == dataEntity
				&& ((SetValueCallInfo) o).property == property;
	}

	@Override
	public int hashCode() {
		// Identity hashes match the == tests in equals, which keeps the equals and hashCode
		// contract. Multiplying by 31 keeps a swapped pair from always getting the same hash.
		return System.identityHashCode(dataEntity) * 31 + System.identityHashCode(property);
	}
}
