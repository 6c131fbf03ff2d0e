/*
 * Builds the platform's runtime exception, whose error code is kept for callers and whose message
 * is derived once, by format, from that code's message, the arguments and the cause before the
 * superclass is built.
 */
package kd.bos.exception;

/**
 * The platform's runtime exception: an error code and the arguments of its message.
 */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(String message) {
		super(message);
		// A plain message gets an error code of its own, so getErrorCode is not null for this
		// constructor.
		this.errorCode = new ErrorCode("###", message);
	}

	public KDException(ErrorCode errorCode, Object... args) {
		this(null, errorCode, args);
	}

	public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
		super(format(errorCode, args, cause), cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	private static String format(ErrorCode errorCode, Object[] args, Throwable cause) {
		String message = errorCode.getMessage();
		if (message == null) {
			// Without a code message, use the code, or the cause's message, which is the text
			// "null" when that message is null.
			return cause == null ? errorCode.getCode() : String.valueOf(cause.getMessage());
		}
		// && binds tighter than ||, so this formats when there are arguments, or when the message
		// has %s and there is a cause: "Save failed: %s" with no arguments and cause message
		// "timeout" gives "Save failed: timeout".
		if (args != null && args.length > 0 || message.contains("%s") && cause != null) {
			return String.format(message, args != null && args.length > 0 ? args : new Object[] { cause.getMessage() });
		}
		return message;
	}
}
