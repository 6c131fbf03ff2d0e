package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The state of one data entity: whether it was loaded from the database, which properties are
 * dirty (changed since load, for saving) and business-changed (changed by the user), whether rows
 * were removed from its collections, the paging of its entries and the primary key snapshots.
 */
public class DataEntityState {

	/**
	 * Shared by all states, so each instance id in the process is distinct, starting at 1.
	 */
	private static final AtomicLong NEXT_INSTANCE_ID = new AtomicLong();

	/**
	 * propertyCount and getBizChangedProperties read this owner's type.
	 */
	private final transient DataEntityBase owner;
	private long instanceId = NEXT_INSTANCE_ID.incrementAndGet();
	private boolean fromDatabase;
	/**
	 * Bits are indexed by property ordinal.
	 */
	private BitSet dirtyFlags = new BitSet();
	private BitSet bizChangeFlags = new BitSet();
	private boolean pushChanged;
	private boolean removedItems;
	private Map<String, EntryInfo> entryInfos;
	private PkSnapshotSet pkSnapshotSet;

	public DataEntityState(DataEntityBase owner) {
		this.owner = owner;
	}

	public long getInstanceId() {
		return instanceId;
	}

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	/** True when any property is dirty. */
	public boolean getDataEntityDirty() {
		return !dirtyFlags.isEmpty();
	}

	public boolean isDirty(IDataEntityProperty prop) {
		return dirtyFlags.get(prop.getOrdinal());
	}

	/** Marks every property dirty, or none. */
	public void setDirty(boolean dirty) {
		// Clearing first makes setDirty(false) drop every bit, even ones past the property count
		// that came in through setDirtyFlags.
		dirtyFlags.clear();
		if (dirty) {
			// Sets bits 0 up to the property count, exclusive; 5 properties set bits 0 to 4.
			dirtyFlags.set(0, propertyCount());
		}
	}

	public void setDirty(IDataEntityProperty prop, boolean dirty) {
		dirtyFlags.set(prop.getOrdinal(), dirty);
	}

	public long[] getDirtyFlags() {
		// Packed 64 ordinals to a long: ordinal 65 is bit 1 of element 1.
		return dirtyFlags.toLongArray();
	}

	public void setDirtyFlags(long[] flags) {
		// The inverse of getDirtyFlags. The bits are replaced, not merged.
		dirtyFlags = BitSet.valueOf(flags);
	}

	/** True when any property is business-changed. */
	public boolean isBizChanged() {
		return !bizChangeFlags.isEmpty();
	}

	/** Marks every property business-changed, or none. */
	public void setBizChanged(boolean changed) {
		bizChangeFlags.clear();
		if (changed) {
			bizChangeFlags.set(0, propertyCount());
		}
	}

	/**
	 * Takes the ordinal, not the property.
	 */
	public void setBizChanged(int ordinal, boolean changed) {
		bizChangeFlags.set(ordinal, changed);
	}

	public long[] getBizChangeFlags() {
		return bizChangeFlags.toLongArray();
	}

	public void setBizChangeFlags(long[] flags) {
		bizChangeFlags = BitSet.valueOf(flags);
	}

	/** The owner's properties that are business-changed, in ordinal order. */
	public List<IDataEntityProperty> getBizChangedProperties() {
		List<IDataEntityProperty> list = new ArrayList<>();
		// Walks the type's properties, so set bits with no matching property are left out.
		for (IDataEntityProperty prop : owner.getDataEntityType().getProperties()) {
			if (bizChangeFlags.get(prop.getOrdinal())) {
				list.add(prop);
			}
		}
		return list;
	}

	/** True for a row made by a push (conversion) from another bill. */
	public boolean isPushChanged() {
		return pushChanged;
	}

	public void setPushChanged(boolean pushChanged) {
		this.pushChanged = pushChanged;
	}

	/** True when rows were removed from one of the owner's collections. */
	public Boolean getRemovedItems() {
		// Boxed from a primitive, so never null.
		return removedItems;
	}

	public void setRemovedItems(Boolean removedItems) {
		// A null argument counts as false.
		this.removedItems = Boolean.TRUE.equals(removedItems);
	}

	/** The paging of the owner's entries by entry name; null when none was paged. */
	public Map<String, EntryInfo> getEntryInfos() {
		return entryInfos;
	}

	public EntryInfo getEntryInfo(String entryKey) {
		// Null-safe while no entry has been paged.
		return entryInfos == null ? null : entryInfos.get(entryKey);
	}

	public void setEntryInfo(String entryKey, EntryInfo entryInfo) {
		if (entryInfos == null) {
			// Created on first use, so getEntryInfos stays null until an entry is paged.
			entryInfos = new HashMap<>();
		}
		entryInfos.put(entryKey, entryInfo);
	}

	/** The absolute index of the first loaded row of the entry; 0 when not paged. */
	public int getEntryStartRowIndex(String entryKey) {
		EntryInfo info = getEntryInfo(entryKey);
		return info == null ? 0 : info.getStartRowIndex();
	}

	/** True when some entry holds only a page of its rows. */
	public boolean isSplitPage() {
		if (entryInfos != null) {
			for (EntryInfo info : entryInfos.values()) {
				// A null count never splits. Example: a count of 120 with page size 50 is split;
				// 50 with 50 is not.
				if (info.getRowCount() != null && info.getRowCount() > info.getPageSize()) {
					return true;
				}
			}
		}
		return false;
	}

	public PkSnapshotSet getPkSnapshotSet() {
		return pkSnapshotSet;
	}

	public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
		this.pkSnapshotSet = pkSnapshotSet;
	}

	private int propertyCount() {
		// Read afresh from the owner's type on every call.
		return owner.getDataEntityType().getProperties().size();
	}
}
