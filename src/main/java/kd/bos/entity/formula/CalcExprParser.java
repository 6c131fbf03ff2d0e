package kd.bos.entity.formula;

/**
 * Evaluates a formula on the row an ExpressionParameter is bound to.
 */
public final class CalcExprParser {

	private CalcExprParser() {
	}

	/**
	 * Entry filters and conditional must-input entries evaluate through here; the evaluator is
	 * written with the entry filter (issue 9), until then this throws.
	 */
	public static Object getExpressionValue(ExpressionParameter parameter) {
		throw new UnsupportedOperationException("formula evaluation is not written yet: "
				+ parameter.getBOSExpression().getExpression());
	}
}
