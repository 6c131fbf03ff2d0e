package kd.bos.entity.operate.result;

/**
 * The result of an operation, handed to its plugins and tasks: whether it succeeded, and its
 * message.
 */
public class OperationResult {

	/**
	 * Starts as success; a plugin or task sets it to false to mark a failure.
	 */
	private boolean success = true;
	private String message;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
