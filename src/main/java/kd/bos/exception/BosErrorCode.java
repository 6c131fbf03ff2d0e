package kd.bos.exception;

/**
 * The platform's common error codes.
 */
public final class BosErrorCode {

	/**
	 * The %s takes the detail; DataSource passes the report name and the cause.
	 */
	public static final ErrorCode systemError = new ErrorCode("bos.systemError", "system error: %s");

	private BosErrorCode() {
	}
}
