package kd.bos.dataentity.entity;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The raw values of one data entity, one slot per property ordinal; null means never set.
 */
public class DataStorage {

	private Object[] values;

	DataStorage(int size) {
		// One slot per property the type had when this storage was made.
		values = new Object[size];
	}

	/** The stored value without defaults or lazy creation; null when never set. */
	public Object getLocalValue(IDataEntityProperty prop) {
		int i = prop.getOrdinal();
		// An ordinal past the array reads as unset instead of failing.
		return i < values.length ? values[i] : null;
	}

	public void setLocalValue(IDataEntityProperty prop, Object value) {
		int i = prop.getOrdinal();
		if (i >= values.length) {
			// Grows to exactly ordinal + 1 slots; size 3 and ordinal 5 give 6 slots.
			values = Arrays.copyOf(values, i + 1);
		}
		values[i] = value;
	}
}
