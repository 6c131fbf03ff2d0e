package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * A property shown as a form field: it applies its default value to new data and writes the
 * values the form model hands it.
 */
public interface IFieldHandle extends IDataEntityProperty {

	/** A field the system fills in; it gets no default and is not copied. */
	default boolean isSysField() {
		return false;
	}

	default boolean isCopyable() {
		return true;
	}

	/**
	 * Stores the default value on a new entity (rowIndex -1 for the header) as the initial value:
	 * it is marked dirty, to be saved, but not business-changed and no listener hears of it.
	 */
	default void applyDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex) {
		Object defaultValue = ((DynamicProperty) this).getDefaultValue();
		// A value already there is never overwritten, and a null default is never written.
		if (defaultValue != null && dataEntity.getDataStorage().getLocalValue(this) == null) {
			dataEntity.getDataStorage().setLocalValue(this, defaultValue);
			dataEntity.getDataEntityState().setDirty(this, true);
			// Also flags this property's ordinal among the last changes, not only its dirty state.
			dataEntity.getLastDirty().set(getOrdinal());
		}
	}

	default void setFieldValue(IDataModel model, DynamicObject dataEntity, Object value) {
		// The plain write through setValue. MulBasedataProp overrides this to turn objects into
		// rows.
		setValue(dataEntity, value);
	}

	default void setFieldValueForWebApi(IDataModel model, DynamicObject dataEntity, Object value, boolean checkImportable) {
		// By default a web API write goes the same way as a form write.
		setFieldValue(model, dataEntity, value);
	}
}
