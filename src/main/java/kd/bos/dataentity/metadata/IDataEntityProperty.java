package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A property of a data entity type; its ordinal indexes the entity's values and state bits.
 */
public interface IDataEntityProperty {

	String getName();

	/** The column name, or blank when the property is not stored. */
	String getAlias();

	/**
	 * Indexes the entity's storage and state bits. It is -1 on a DynamicProperty that no type has
	 * registered yet.
	 */
	int getOrdinal();

	IDataEntityType getParent();

	Class<?> getPropertyType();

	LocaleString getDisplayName();

	Object getValue(Object dataEntity);

	void setValue(Object dataEntity, Object value);

	Object getValueFast(Object dataEntity);

	void setValueFast(Object dataEntity, Object value);
}
