package kd.bos.dataentity.metadata.dynamicobject;

import java.beans.PropertyChangeEvent;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The change of one property value on a data entity, as sent to its property change listeners.
 */
public class DataEntityPropertyChangedEventArgs extends PropertyChangeEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized event keeps only the property name, and this field reads null
	 * after deserialization.
	 */
	private final transient IDataEntityProperty property;

	public DataEntityPropertyChangedEventArgs(Object dataEntity, IDataEntityProperty property, Object oldValue,
			Object newValue) {
		// The property must not be null; its name becomes the event's property name.
		super(dataEntity, property.getName(), oldValue, newValue);
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public Object getDataEntity() {
		return getSource();
	}
}
