/*
 * ModelEventProxy calls these callbacks through its matching fire methods, each one once per
 * registered listener. The before-events carry args that a listener may change, such as a cancel
 * flag, extra filters or a fill predicate. The after-events report rows already added, deleted or
 * moved.
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

/**
 * Listens to the model's life and entry-row events; every method has an empty default, so a
 * listener overrides only what it needs.
 */
public interface IDataModelListener {

	/**
	 * A listener picks another entity type by calling setNewEntityType on the args.
	 */
	default void getEntityType(GetEntityTypeEventArgs e) {
	}

	/**
	 * A listener may hand over its own data entity here instead of one the model builds.
	 */
	default void createNewData(BizDataEventArgs e) {
	}

	default void afterCreateNewData(EventObject e) {
	}

	default void afterAddRow(AfterAddRowEventArgs e) {
	}

	default void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
	}

	default void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
	}

	default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	default void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	default void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
	}

	default void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
	}

	default void afterSetEntryTop(AfterMoveEntryEventArgs e) {
	}

	default void afterSetEntryBottom(AfterMoveEntryEventArgs e) {
	}

	/**
	 * Setting cancel on the args keeps the dragged rows where they are.
	 */
	default void beforeTogetherMoveEntryRow(BeforeTogetherMoveEntryRowEventArgs e) {
	}

	default void afterTogetherMoveEntryRow(AfterTogetherMoveEntryRowEventArgs e) {
	}

	default void beforeSetItemValueByNumber(BeforeSetItemValueEventArgs e) {
	}

	default void totalEntries(TotalEntriesEventArgs e) {
	}

	default void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
	}
}
