package kd.bos.entity.formula;

/**
 * A formula's text and, when it cannot be parsed, the reason.
 */
public class BOSExpression {

	private final String expression;
	private String errMessage;

	public BOSExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}
}
