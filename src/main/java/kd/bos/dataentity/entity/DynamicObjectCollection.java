package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of a collection property. Each row added gets the owning entity as its parent;
 * removing a row loaded from the database sets the owner's removed-items flag. A paged collection
 * holds a window of rows: element 0 is the absolute row startRowIndex, and rowCount is the total
 * (by default the size).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient with parent: a deserialized collection has neither, so addNew fails and added rows
	 * keep their old parent until both are set again.
	 */
	private transient DynamicObjectType dynamicObjectType;
	private transient Object parent;
	private int startRowIndex;
	/**
	 * Null until setRowCount. After that the total stays fixed as rows are added or removed.
	 */
	private Integer rowCount;

	/**
	 * No type or parent: addNew fails and added rows keep their own parent.
	 */
	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
		this.dynamicObjectType = dynamicObjectType;
		this.parent = parent;
	}

	public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent, Collection<DynamicObject> rows) {
		this(dynamicObjectType, parent);
		// Goes through addAll, so the given rows get this parent too.
		addAll(rows);
	}

	public DynamicObjectType getDynamicObjectType() {
		return dynamicObjectType;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** The root entity above the owner of this collection. */
	public DynamicObject getRootEntity() {
		Object p = parent;
		// Climbs while the parent is a DynamicObject with a parent of its own. A null parent gives
		// null; a top parent of another type throws ClassCastException.
		while (p instanceof DynamicObject && ((DynamicObject) p).getParent() != null) {
			p = ((DynamicObject) p).getParent();
		}
		return (DynamicObject) p;
	}

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	public int getRowCount() {
		// The size stands in until a total is set.
		return rowCount == null ? size() : rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	/** Adds a new row of the item type and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(dynamicObjectType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		// Every add path adopts the row first; a new add override has to do the same.
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		rows.forEach(this::adopt);
		return super.addAll(rows);
	}

	@Override
	public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
		rows.forEach(this::adopt);
		return super.addAll(index, rows);
	}

	@Override
	public DynamicObject set(int index, DynamicObject row) {
		adopt(row);
		DynamicObject old = super.set(index, row);
		// The replaced row counts as removed, even when the same row is set back into its own
		// slot.
		removed(old);
		return old;
	}

	@Override
	public DynamicObject remove(int index) {
		DynamicObject old = super.remove(index);
		removed(old);
		return old;
	}

	@Override
	public boolean remove(Object row) {
		boolean done = super.remove(row);
		if (done) {
			// Only a row that was actually in the list is reported.
			removed((DynamicObject) row);
		}
		return done;
	}

	@Override
	public void clear() {
		// Copied first so each cleared row can be reported after the list is emptied.
		List<DynamicObject> old = new ArrayList<>(this);
		super.clear();
		old.forEach(this::removed);
	}

	private void adopt(DynamicObject row) {
		// Without a parent, rows keep whatever parent they had.
		if (row != null && parent != null) {
			row.setParent(parent);
		}
	}

	private void removed(DynamicObject row) {
		// Only rows loaded from the database count, and only a DataEntityBase parent gets the
		// flag.
		if (row != null && row.getDataEntityState().getFromDatabase() && parent instanceof DataEntityBase) {
			((DataEntityBase) parent).getDataEntityState().setRemovedItems(true);
		}
	}
}
