package kd.bos.db;

import java.sql.ResultSet;

/**
 * Reads the result of a query; {@link DB#query} closes the result set afterwards.
 */
public interface ResultSetHandler<T> {

	/**
	 * Runs before the result set and its statement close, so keep no reference to rs after the
	 * call.
	 */
	T handle(ResultSet rs) throws Exception;
}
