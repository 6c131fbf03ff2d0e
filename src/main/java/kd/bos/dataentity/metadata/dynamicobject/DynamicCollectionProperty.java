package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property holding rows of the item type. The collection is created on first read and then
 * stays the same instance; its parent is the owning entity.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

	private DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		// No default value: an unset collection is created on first read instead.
		super(name, DynamicObjectCollection.class, null);
		this.itemType = itemType;
	}

	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		DynamicObject obj = (DynamicObject) dataEntity;
		// Even a plain read stores the new collection. The serializer then writes it, because it
		// skips only null storage values.
		Object value = obj.getDataStorage().getLocalValue(this);
		if (value == null) {
			// The owning entity becomes the parent of the new collection.
			value = new DynamicObjectCollection(itemType, obj);
			obj.getDataStorage().setLocalValue(this, value);
		}
		return value;
	}

	/**
	 * Replaces the rows of the entity's collection with the given rows; the instance is kept.
	 */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		// Makes sure the target instance exists, so callers holding it see the new rows.
		DynamicObjectCollection rows = (DynamicObjectCollection) getValueFast(dataEntity);
		// Assigning the collection to itself returns early; clearing first would empty the source.
		if (value == rows) {
			return;
		}
		// The rows are copied before clearing in case the value is backed by the target. Null
		// clears all rows.
		Collection<?> items = value == null ? new ArrayList<>() : new ArrayList<>((Collection<?>) value);
		// This method fires no change event itself and only sets the last-dirty bit.
		rows.clear();
		for (Object item : items) {
			// Items must be DynamicObject. Any other item throws ClassCastException after the rows
			// were already cleared.
			rows.add((DynamicObject) item);
		}
		((DynamicObject) dataEntity).getLastDirty().set(getOrdinal());
	}
}
