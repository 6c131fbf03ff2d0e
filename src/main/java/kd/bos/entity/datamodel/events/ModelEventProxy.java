/*
 * Keeps two listener lists, one for model and entry-row events and one for field-value changes.
 * Each public fire method passes its args to every listener of one list, in the order the
 * listeners were added. The three property-changed methods go only to the change listeners, and
 * every other event goes only to the model listeners. All listeners get the same args object, so a
 * later listener sees what an earlier one set, such as a cancel flag or a new entity type.
 */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.plugin.manager.IPluginManager;

/**
 * Hands the model's events to its registered listeners, in registration order.
 */
public class ModelEventProxy {

	/**
	 * Duplicates are kept, so a listener added twice hears each event twice.
	 */
	private final List<IDataModelListener> listeners = new ArrayList<>();
	private final List<IDataModelChangeListener> changeListeners = new ArrayList<>();

	public void addDataModelListener(IDataModelListener l) {
		listeners.add(l);
	}

	public void addDataModelChangeListener(IDataModelChangeListener l) {
		changeListeners.add(l);
	}

	public void addPluginManager(IPluginManager manager) {
		// AbstractFormDataModel hands its manager on, but nothing here reads it: events go only to the listeners above.
	}

	private void fire(Consumer<IDataModelListener> event) {
		// Looping over a copy means a listener that registers another listener during an event
		// causes no ConcurrentModificationException. The newly added listener first hears the next
		// event.
		for (IDataModelListener l : new ArrayList<>(listeners)) {
			event.accept(l);
		}
	}

	private void fireChange(Consumer<IDataModelChangeListener> event) {
		// Uses the same copy-before-loop as fire, for the same reason.
		for (IDataModelChangeListener l : new ArrayList<>(changeListeners)) {
			event.accept(l);
		}
	}

	public void fireGetEntityType(GetEntityTypeEventArgs e) {
		// When this returns, e holds the type set by the last listener that called
		// setNewEntityType.
		fire(l -> l.getEntityType(e));
	}

	public void fireCreateNewData(BizDataEventArgs e) {
		fire(l -> l.createNewData(e));
	}

	public void fireAfterCreateNewData(EventObject e) {
		fire(l -> l.afterCreateNewData(e));
	}

	public void fireAfterAddRow(AfterAddRowEventArgs e) {
		fire(l -> l.afterAddRow(e));
	}

	public void fireBeforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
		fire(l -> l.beforeDeleteEntry(e));
	}

	public void fireAfterDeleteEntry(AfterDeleteEntryEventArgs e) {
		fire(l -> l.afterDeleteEntry(e));
	}

	/**
	 * The loop never checks cancel, so every listener runs. A later listener can clear a cancel
	 * that an earlier one set.
	 */
	public void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
		fire(l -> l.beforeDeleteRow(e));
	}

	public void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
		fire(l -> l.afterDeleteRow(e));
	}

	public void fireAfterMoveEntryUp(AfterMoveEntryEventArgs e) {
		fire(l -> l.afterMoveEntryUp(e));
	}

	public void fireAfterMoveEntryDown(AfterMoveEntryEventArgs e) {
		fire(l -> l.afterMoveEntryDown(e));
	}

	public void fireAfterSetEntryTop(AfterMoveEntryEventArgs e) {
		fire(l -> l.afterSetEntryTop(e));
	}

	public void fireAfterSetEntryBottom(AfterMoveEntryEventArgs e) {
		fire(l -> l.afterSetEntryBottom(e));
	}

	public void fireBeforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
		fire(l -> l.beforeTogetherMoveEntryRow(e));
	}

	public void fireAfterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
		fire(l -> l.afterTogetherMoveEntryRow(e));
	}

	public void fireBeforeSetItemValueByNumber(BeforeSetItemValueEventArgs e) {
		fire(l -> l.beforeSetItemValueByNumber(e));
	}

	public void fireTotalEntries(TotalEntriesEventArgs e) {
		fire(l -> l.totalEntries(e));
	}

	public void fireBeforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
		fire(l -> l.beforeBatchFillEntry(e));
	}

	public void fireBeforePopertyChanged(PropertyChangedArgs e) {
		fireChange(l -> l.beforePropertyChanged(e));
	}

	/**
	 * DefaultPropChangedContainer calls this once for each queued task when its outermost resume
	 * drains the queue.
	 */
	public void firePopertyChanged(PropertyChangedArgs e) {
		fireChange(l -> l.propertyChanged(e));
	}

	public void fireInitPopertyChanged(PropertyChangedArgs e) {
		fireChange(l -> l.initPropertyChanged(e));
	}
}
