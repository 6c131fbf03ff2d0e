package kd.bos.exception;

/**
 * A business error that the user is shown as it is.
 */
public class KDBizException extends KDException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}

	/**
	 * The message is the error code's message filled with the arguments, as KDException formats
	 * it.
	 */
	public KDBizException(ErrorCode errorCode, Object... args) {
		super(errorCode, args);
	}
}
