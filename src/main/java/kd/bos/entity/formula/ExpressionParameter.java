/*
 * Binds a formula, parsed once, to the RowDataModel it reads; evaluation uses whichever row
 * setActiveRow last set.
 */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A formula bound to the row it is evaluated on.
 */
public class ExpressionParameter {

	private final BOSExpression expression;
	private final RowDataModel rowDataModel;
	private int rowIndex;

	public ExpressionParameter(String expression, RowDataModel rowDataModel) {
		// An unparsable formula does not throw here; it keeps the error message and evaluates to
		// null.
		this.expression = new BOSExpression(expression);
		this.rowDataModel = rowDataModel;
	}

	public BOSExpression getBOSExpression() {
		return expression;
	}

	public RowDataModel getRowDataModel() {
		return rowDataModel;
	}

	public void setActiveRow(DynamicObject row) {
		rowDataModel.setRowContext(row);
	}

	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Only stored; evaluation ignores it.
	 */
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
}
