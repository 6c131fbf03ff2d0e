package kd.bos.entity.formula;

import java.util.function.Function;

/**
 * A formula parsed once by CalcExprParser, or the reason it cannot be parsed.
 */
public class BOSExpression {

	private String errMessage;
	private Function<RowDataModel, Object> root;

	public BOSExpression(String expression) {
		try {
			this.root = CalcExprParser.parse(expression);
		} catch (IllegalArgumentException e) {
			// Only parse errors are caught. The root then stays null, as it also does for blank
			// text, where the message stays null.
			this.errMessage = e.getMessage();
		}
	}

	public String getErrMessage() {
		return errMessage;
	}

	Function<RowDataModel, Object> getRoot() {
		return root;
	}
}
