package kd.bos.logging;

/**
 * A logger; messages may hold "{}" placeholders filled by the arguments in order.
 */
public interface Log {

	void debug(String msg, Object... args);

	void info(String msg, Object... args);

	void warn(String msg, Object... args);

	/**
	 * The error levels take a throwable and no arguments, so their message is logged as given.
	 */
	void error(String msg, Throwable e);

	void error(Throwable e);
}
