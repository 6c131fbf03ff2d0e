package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Before a column is filled down: the predicate decides, cell by cell, whether a row is filled. A
 * listener may replace it.
 */
public class BeforeBatchFillEntryArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until a listener sets one.
	 */
	private Predicate predicate;

	public BeforeBatchFillEntryArgs() {
		// EventObject throws IllegalArgumentException on a null source, so a fixed string serves
		// as the source.
		super("batchFillEntry");
	}

	public Predicate getPredicate() {
		return predicate;
	}

	public void setPredicate(Predicate predicate) {
		this.predicate = predicate;
	}

	/**
	 * Factory for the RowItem that the predicate receives.
	 */
	public static RowItem build(IDataEntityProperty selProp, Object value, int row) {
		return new RowItem(selProp, value, row);
	}

	/**
	 * Whether the cell given as a RowItem is filled.
	 */
	@FunctionalInterface
	public interface Predicate {
		/**
		 * item is a RowItem, as build creates it. Cast it before reading the cell.
		 */
		boolean satisfy(Object item);
	}

	/**
	 * One cell to fill: the field, the value and the row.
	 */
	public static class RowItem {
		private final IDataEntityProperty selProp;
		private final Object value;
		private final int row;

		public RowItem(IDataEntityProperty selProp, Object value, int row) {
			this.selProp = selProp;
			this.value = value;
			this.row = row;
		}

		public IDataEntityProperty getSelProp() {
			return selProp;
		}

		public Object getValue() {
			return value;
		}

		public int getRow() {
			return row;
		}
	}
}
