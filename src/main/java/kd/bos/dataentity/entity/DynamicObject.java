package kd.bos.dataentity.entity;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;
import java.util.BitSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An entity whose properties come from a {@link DynamicObjectType}. A changed value sets the
 * property's dirty and business-changed bits in the state and its bit in the last-dirty set
 * (the properties changed since the entity was last loaded), then notifies the listeners.
 */
public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType dataEntityType;
	private final DataStorage dataStorage;
	/**
	 * Built with this object as owner, so the state reads this object's type.
	 */
	private final DataEntityState dataEntityState = new DataEntityState(this);
	/**
	 * Unlike the state's dirty bits, this set is filled inside init blocks too.
	 */
	private final BitSet lastDirty = new BitSet();
	private Object parent;
	/**
	 * Created when the first listener is added; null means none.
	 */
	private PropertyChangeSupport listeners;
	private boolean initializing;

	public DynamicObject(DynamicObjectType dataEntityType) {
		this.dataEntityType = dataEntityType;
		// Sized to the property count at construction.
		this.dataStorage = new DataStorage(dataEntityType.getProperties().size());
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return dataEntityType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return dataEntityType;
	}

	@Override
	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}

	public DataStorage getDataStorage() {
		return dataStorage;
	}

	/** The live set of property ordinals changed since the entity was loaded. */
	public BitSet getLastDirty() {
		return lastDirty;
	}

	/** The owning row or root; null for a root. */
	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public Object getPkValue() {
		IDataEntityProperty pk = dataEntityType.getPrimaryKey();
		// A type without a primary key gives null.
		return pk == null ? null : pk.getValueFast(this);
	}

	public Object get(String name) {
		// An unknown name throws IllegalArgumentException from property().
		return property(name).getValue(this);
	}

	public Object get(IDataEntityProperty prop) {
		return prop.getValue(this);
	}

	public void set(String name, Object value) {
		property(name).setValue(this, value);
	}

	public void set(IDataEntityProperty prop, Object value) {
		prop.setValue(this, value);
	}

	public boolean containsProperty(String name) {
		return dataEntityType.getProperty(name) != null;
	}

	public int getInt(String name) {
		// Null reads as 0. Text is parsed as BigDecimal and the fraction dropped, so "3.7" gives
		// 3; text that is not a number throws NumberFormatException.
		return toNumber(get(name)).intValue();
	}

	public int getInt(IDataEntityProperty prop) {
		return toNumber(get(prop)).intValue();
	}

	public String getString(String name) {
		Object v = get(name);
		return v == null ? null : v.toString();
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		// Unchecked cast: a property of another kind throws ClassCastException.
		return (DynamicObjectCollection) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
		return (DynamicObjectCollection) get(prop);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (listeners == null) {
			listeners = new PropertyChangeSupport(this);
		}
		listeners.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (listeners != null) {
			listeners.removePropertyChangeListener(listener);
		}
	}

	/** The listeners; those added for one property come as PropertyChangeListenerProxy. */
	public PropertyChangeListener[] getPropertyChangeListeners() {
		return listeners == null ? new PropertyChangeListener[0] : listeners.getPropertyChangeListeners();
	}

	/** True inside a beginInit/endInit block, where written values count as initial values. */
	public boolean isInitialized() {
		return initializing;
	}

	public void beginInit() {
		initializing = true;
	}

	public void endInit() {
		initializing = false;
	}

	/**
	 * Records a value change written by a property: its last-dirty bit is set, and outside an
	 * init block its dirty and business-changed bits too, then the listeners hear of it.
	 */
	public void firePropertyChanged(IDataEntityProperty prop, Object oldValue, Object newValue) {
		// Set before the init check, so a change inside an init block is still recorded here.
		lastDirty.set(prop.getOrdinal());
		// Inside an init block, the dirty and business-changed bits stay clear and no listener
		// hears of the change.
		if (initializing) {
			return;
		}
		dataEntityState.setDirty(prop, true);
		dataEntityState.setBizChanged(prop.getOrdinal(), true);
		if (listeners != null) {
			// The bits are set even so, but PropertyChangeSupport skips the event when old and new
			// values are equal and both non-null.
			listeners.firePropertyChange(new DataEntityPropertyChangedEventArgs(this, prop, oldValue, newValue));
		}
	}

	private IDataEntityProperty property(String name) {
		IDataEntityProperty prop = dataEntityType.getProperty(name);
		if (prop == null) {
			throw new IllegalArgumentException(
					String.format("%s has no property %s", dataEntityType.getName(), name));
		}
		return prop;
	}

	private static Number toNumber(Object v) {
		if (v == null) {
			return 0;
		}
		return v instanceof Number ? (Number) v : new BigDecimal(v.toString());
	}

	@Override
	public String toString() {
		// Example: type "bill" with key 42 gives "bill:42"; without a primary key, "bill:null".
		return dataEntityType.getName() + ":" + getPkValue();
	}
}
