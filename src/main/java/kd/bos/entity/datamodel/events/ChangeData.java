package kd.bos.entity.datamodel.events;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One changed cell of a property-changed event: the row index, the row object, the old and the
 * new value.
 */
public class ChangeData {

	private final int rowIndex;
	private final DynamicObject dataEntity;
	private final Object oldValue;
	private final Object newValue;

	public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
		this.rowIndex = rowIndex;
		this.dataEntity = dataEntity;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	/**
	 * Equal cells let the queued-change collection tell a repeated change from a new one.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ChangeData)) {
			return false;
		}
		ChangeData c = (ChangeData) o;
		// The row object is matched by identity and the values by Objects.equals. The same row
		// with the same old and new values counts as a repeat.
		return rowIndex == c.rowIndex && dataEntity == c.dataEntity && Objects.equals(oldValue, c.oldValue)
				&& Objects.equals(newValue, c.newValue);
	}

	@Override
	public int hashCode() {
		// identityHashCode matches the == check on the row, and Objects.hash matches the
		// Objects.equals check on the values.
		return Objects.hash(rowIndex, System.identityHashCode(dataEntity), oldValue, newValue);
	}
}
