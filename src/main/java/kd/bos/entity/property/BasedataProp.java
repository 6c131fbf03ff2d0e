package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.validate.IValidatorHanlder;
import kd.bos.entity.validate.ValueComparator;
import kd.bos.utils.ObjectCheckUtil;

/**
 * A base data field: it references one base data object, and its key is kept beside it in the
 * "name_id" property of the same type, which is what gets stored.
 */
public class BasedataProp extends DynamicComplexProperty implements IFieldHandle, IValidatorHanlder {

	private boolean mustInput;
	private boolean showUsed;
	private String orgProp;
	private String baseEntityId;

	public BasedataProp(String name, DynamicObjectType complexType) {
		super(name, complexType);
		// The base entity number starts as the given type's name; with no type it stays null until
		// setBaseEntityId sets it.
		this.baseEntityId = complexType == null ? null : complexType.getName();
	}

	/**
	 * A referenced object, or its key, counts as empty when the key is null, 0 or blank.
	 */
	@Override
	public ValueComparator getValueComparator() {
		// An object is judged by its key alone, so an object whose key is 0 counts as empty
		// whatever else it holds.
		return v -> ObjectCheckUtil.isDefaultValue(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	/** Only base data in use (enabled) may be chosen. */
	public boolean isShowUsed() {
		return showUsed;
	}

	public void setShowUsed(boolean showUsed) {
		this.showUsed = showUsed;
	}

	/** The organisation field that scopes the choosable base data. */
	public String getOrgProp() {
		return orgProp;
	}

	public void setOrgProp(String orgProp) {
		this.orgProp = orgProp;
	}

	/** The entity number of the referenced base data. */
	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The referenced type for the given row; the same for every row unless a subclass varies it. */
	public IDataEntityType getComplexType(DynamicObject dataEntity) {
		return getComplexType();
	}

	/** The "name_id" property holding the referenced key, or null. */
	public IDataEntityProperty getRefIdProp() {
		// Null when the property has no parent yet, or the parent has no property of that name.
		return getParent() == null ? null : getParent().getProperty(getName() + "_id");
	}

	/**
	 * A default given as a key goes into "name_id", as a stored key does; the referenced object
	 * is filled in with the other references.
	 */
	@Override
	public void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
		IDataEntityProperty refId = getRefIdProp();
		Object defaultValue = getDefaultValue();
		// A null default, an object default, or no key property takes the generic path, which
		// writes into this property itself.
		if (defaultValue == null || defaultValue instanceof DynamicObject || refId == null) {
			IFieldHandle.super.applyDefaultValue(model, dataEntity, rowIndex);
		} else if (dataEntity.getDataStorage().getLocalValue(refId) == null) {
			// Written straight to storage, like the generic default, so it is marked dirty without
			// going through setValue.
			dataEntity.getDataStorage().setLocalValue(refId, defaultValue);
			dataEntity.getDataEntityState().setDirty(refId, true);
			dataEntity.getLastDirty().set(refId.getOrdinal());
		}
	}

	/**
	 * Writes the referenced object and its key into "name_id"; a value that is not an object is
	 * taken as the key alone.
	 */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		IDataEntityProperty refId = getRefIdProp();
		if (value == null || value instanceof DynamicObject) {
			super.setValueFast(dataEntity, value);
			if (refId != null) {
				// Keeps the key in step with the object: null clears the key, an object writes its
				// key.
				refId.setValue(dataEntity, value == null ? null : ((DynamicObject) value).getPkValue());
			}
		} else if (refId != null) {
			refId.setValue(dataEntity, value);
			DynamicObject ref = (DynamicObject) getValueFast(dataEntity);
			// Keys compare with equals. Key 5L against a cached object with key 5L keeps the
			// object, and key 6L clears it. A Long 5 and an Integer 5 are not equal, so they also
			// clear it.
			if (ref != null && !value.equals(ref.getPkValue())) {
				super.setValueFast(dataEntity, null);
			}
		}
	}
}
