package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * An open block of {@link TX}. Closing it ends the block: a transaction commits unless
 * markRollback() was called (also done by DB when a statement in it fails), else it rolls back.
 */
public final class TXHandle implements AutoCloseable {

	private final Connection connection;
	/**
	 * Once set it is never cleared.
	 */
	private boolean rollback;

	TXHandle(Connection connection) {
		this.connection = connection;
	}

	public void markRollback() {
		rollback = true;
	}

	/**
	 * The block's own connection, or null when its statements run outside any transaction.
	 */
	public Connection getConnection() {
		return connection;
	}

	@Override
	public void close() {
		// Popped first, so the block leaves the stack even when commit or rollback throws.
		TX.pop(this);
		if (connection == null) {
			return;
		}
		try {
			if (rollback) {
				connection.rollback();
			} else {
				connection.commit();
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.systemError);
		} finally {
			// The connection goes back to the pool after commit or rollback, also when they fail.
			DB.release(connection);
		}
	}
}
