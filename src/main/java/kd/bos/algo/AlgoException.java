package kd.bos.algo;

/**
 * An error of the data-set engine, such as a cached data set that is missing or has timed out.
 */
public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public AlgoException(String message) {
		super(message);
	}
}
