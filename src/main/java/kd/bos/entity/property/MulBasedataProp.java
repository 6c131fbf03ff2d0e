package kd.bos.entity.property;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.ValueComparator;
import kd.bos.utils.ObjectCheckUtil;
import kd.bos.entity.datamodel.IDataModel;

/**
 * A field holding several base data objects: one row of the item type per object, each
 * referencing it through the item type's base data property.
 */
public class MulBasedataProp extends DynamicCollectionProperty implements IFieldHandle, IValidatorHanlder {

	/**
	 * The item type's property through which each row references its object. Change it with
	 * setRefBasePropName before any value is set.
	 */
	private String refBasePropName = "fbasedataid";

	public MulBasedataProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}

	/** No rows counts as empty. */
	@Override
	public ValueComparator getValueComparator() {
		return ObjectCheckUtil::isDefaultValue;
	}

	/** The base data property of the item type. */
	public IDataEntityProperty getRefBaseProp() {
		return getItemType().getProperty(refBasePropName);
	}

	public void setRefBasePropName(String refBasePropName) {
		this.refBasePropName = refBasePropName;
	}

	/**
	 * Replaces the rows with one per object given: a map of objects by key, a collection or an
	 * array of objects, or rows of the item type themselves; null leaves no rows.
	 */
	@Override
	public void setFieldValue(IDataModel model, DynamicObject dataEntity, Object value) {
		// Rows of the item type itself are set as given. They are not rebuilt, and this method
		// fires no change event for them.
		if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() == getItemType()) {
			setValueFast(dataEntity, value);
			return;
		}
		// Any other non-null value must be a Collection, or the cast throws. A map {5: a, 6: b}
		// gives two rows referencing a and b, and its keys are not used.
		Collection<?> refs = value instanceof Map ? ((Map<?, ?>) value).values()
				: value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
				: value == null ? java.util.Collections.emptyList() : (Collection<?>) value;
		DynamicObjectCollection rows = (DynamicObjectCollection) getValueFast(dataEntity);
		// The existing collection is cleared and refilled, not replaced, so anything holding it
		// sees the new rows.
		rows.clear();
		for (Object ref : refs) {
			DynamicObject row = rows.addNew();
			getRefBaseProp().setValueFast(row, ref);
		}
		// One change event covers the whole field. The old value is null because the rows were
		// changed in place.
		dataEntity.firePropertyChanged(this, null, rows);
	}
}
