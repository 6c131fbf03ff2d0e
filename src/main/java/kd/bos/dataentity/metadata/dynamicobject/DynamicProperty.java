package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Objects;

import org.apache.commons.beanutils.ConvertUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a {@link DynamicObjectType}. Its value lives in the entity's storage at the
 * property's ordinal; an unset value reads as the default value. Writing a different value marks
 * the property dirty and business-changed on the entity and notifies its listeners.
 */
public class DynamicProperty implements IDataEntityProperty {

	private String name;
	private String alias;
	private final Class<?> propertyType;
	private Object defaultValue;
	private LocaleString displayName;
	/**
	 * -1 until a type registers the property; it must not index storage before that.
	 */
	private int ordinal = -1;
	private IDataEntityType parent;
	private boolean primaryKey;

	public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
		this.name = name;
		this.propertyType = propertyType;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}

	@Override
	public Object getValue(Object dataEntity) {
		// Reads apply no conversion; this is the same as getValueFast.
		return getValueFast(dataEntity);
	}

	/**
	 * Converts the value to the property type where it differs (for example 5 to a BigDecimal)
	 * and writes it.
	 */
	@Override
	public void setValue(Object dataEntity, Object value) {
		// Null, values already of the type, and Object-typed properties skip conversion. An
		// Integer 5 for a BigDecimal property is stored as BigDecimal 5.
		if (value != null && !propertyType.isInstance(value) && propertyType != Object.class) {
			try {
				// A failed conversion keeps the original value, so storage may hold a value of
				// another type.
				value = ConvertUtils.convert(value, propertyType);
			} catch (RuntimeException e) {
				// kept as given: the conversion does not apply to this value
			}
		}
		setValueFast(dataEntity, value);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		Object value = ((DynamicObject) dataEntity).getDataStorage().getLocalValue(this);
		// An unset value and one set to null both read as the default.
		return value == null ? defaultValue : value;
	}

	/**
	 * Writes the value; an equal value changes nothing, so no state bit is set and no event fires.
	 */
	@Override
	public void setValueFast(Object dataEntity, Object value) {
		DynamicObject obj = (DynamicObject) dataEntity;
		// Compared with the value as read, so writing the default to an unset property counts as
		// no change and leaves it unset.
		Object old = getValueFast(obj);
		if (isSameValue(old, value)) {
			return;
		}
		obj.getDataStorage().setLocalValue(this, value);
		// Stored before the event, so listeners read the new value.
		obj.firePropertyChanged(this, old, value);
	}

	private static boolean isSameValue(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			// Compared by value: 1.0 and 1.00 count as the same, and the stored scale stays as it
			// was.
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return Objects.equals(a, b);
	}

	@Override
	public String toString() {
		return name;
	}
}
