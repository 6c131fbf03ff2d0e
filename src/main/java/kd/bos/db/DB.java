package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Runs SQL over JDBC on the one PostgreSQL database named by the system properties db.url,
 * db.user and db.password (every route goes there). Statements written in the platform's portable
 * dialect are translated by {@link SqlTranslator}; values are always bound as parameters, plain
 * or as {@link SqlParameter}. A statement joins the innermost open {@link TX} block of its thread
 * and otherwise commits on its own.
 */
public final class DB {

	/**
	 * At most this many connections stay idle; a connection released beyond that is closed.
	 */
	private static final int MAX_IDLE = 8;
	private static final Deque<Connection> IDLE = new ConcurrentLinkedDeque<>();

	private DB() {
	}

	public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
		return query(route, sql, null, handler);
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(sql, conn -> {
			try (PreparedStatement ps = conn.prepareStatement(SqlTranslator.toPostgres(sql))) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	public static void execute(DBRoute route, String sql) {
		execute(route, sql, null);
	}

	public static void execute(DBRoute route, String sql, Object[] params) {
		run(sql, conn -> {
			try (PreparedStatement ps = conn.prepareStatement(SqlTranslator.toPostgres(sql))) {
				bind(ps, params);
				return ps.execute();
			}
		});
	}

	public static void executeBatch(DBRoute route, String sql, List<Object[]> rows) {
		// An empty batch returns without opening a connection.
		if (rows == null || rows.isEmpty()) {
			return;
		}
		run(sql, conn -> {
			try (PreparedStatement ps = conn.prepareStatement(SqlTranslator.toPostgres(sql))) {
				for (Object[] row : rows) {
					// Each row rebinds the same statement before addBatch, and all rows go to the
					// database in one executeBatch.
					bind(ps, row);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}

	/**
	 * Whether the table exists in the current schema; an unquoted name is folded to lower case, as
	 * PostgreSQL does.
	 */
	public static boolean exitsTable(DBRoute route, String tableName) {
		// ResultSet::next is true only when the query returns a row, which happens only when the
		// table exists.
		return query(route, "SELECT 1 FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = ?",
				new Object[] { tableName.toLowerCase() }, ResultSet::next);
	}

	/**
	 * Ids unique across processes, from the database sequence T_BAS_GLOBALID_SEQ.
	 */
	public static long[] genGlobalLongIds(int count) {
		// Each row of generate_series draws one sequence value, so a single query yields count
		// ids; the [0] callers need count of at least 1.
		return query(DBRoute.meta, "SELECT nextval('t_bas_globalid_seq') FROM generate_series(1, ?)",
				new Object[] { count }, rs -> {
					long[] ids = new long[count];
					for (int i = 0; rs.next(); i++) {
						ids[i] = rs.getLong(1);
					}
					return ids;
				});
	}

	public static long genGlobalLongId() {
		return genGlobalLongIds(1)[0];
	}

	public static String[] genStringIds(String prefix, int count) {
		long[] ids = genGlobalLongIds(count);
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			// For example, prefix "BD" and id 1001 give "BD1001".
			result[i] = prefix + ids[i];
		}
		return result;
	}

	public static String genStringId(String prefix) {
		return genStringIds(prefix, 1)[0];
	}

	/**
	 * A connection to the database, in autocommit mode or not: an idle one that still answers, or
	 * a new one. Give it back with {@link #release}.
	 */
	public static Connection getConnection(boolean autoCommit) {
		try {
			Connection conn;
			// Idle connections that fail isValid within two seconds are closed and skipped; the
			// loop stops at the first live one or when the deque is empty.
			while ((conn = IDLE.poll()) != null && !conn.isValid(2)) {
				conn.close();
			}
			if (conn == null) {
				conn = DriverManager.getConnection(System.getProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/bos"),
						System.getProperty("db.user", "bos"), System.getProperty("db.password", "bos"));
			}
			// Set on every hand-out, since a reused connection keeps the mode of its last user.
			conn.setAutoCommit(autoCommit);
			return conn;
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.systemError);
		}
	}

	/**
	 * Takes back a connection of {@link #getConnection} with no transaction open on it, keeping a
	 * few open for reuse (a new one costs tens of milliseconds).
	 */
	public static void release(Connection conn) {
		if (IDLE.size() < MAX_IDLE) {
			// push puts the connection at the head, so poll hands out the most recently released
			// one first.
			IDLE.push(conn);
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.systemError);
		}
	}

	private interface Work<T> {
		T apply(Connection conn) throws Exception;
	}

	/**
	 * Runs on the connection of the innermost open transaction, or else on a connection of its
	 * own; a failure marks that transaction for rollback.
	 */
	private static <T> T run(String sql, Work<T> work) {
		TXHandle tx = TX.current();
		// A notSupported block has a null connection, so its statements run as if no block were
		// open.
		Connection txConn = tx == null ? null : tx.getConnection();
		try {
			if (txConn != null) {
				// The transaction's connection is not released here; its TXHandle gives it back on
				// close.
				return work.apply(txConn);
			}
			Connection conn = getConnection(true);
			try {
				return work.apply(conn);
			} finally {
				release(conn);
			}
		} catch (Exception e) {
			if (txConn != null) {
				// Only marks the enclosing transaction for rollback; the exception still
				// propagates.
				tx.markRollback();
			}
			// Runtime exceptions pass through unchanged; checked ones are wrapped, with the SQL
			// appended to the message.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new KDException(e, BosErrorCode.systemError, e.getMessage() + " [" + sql + "]");
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		// A null array means the statement has no parameters.
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			if (params[i] instanceof SqlParameter) {
				// JDBC parameter indexes are 1-based, hence i + 1.
				SqlTranslator.bind(ps, i + 1, (SqlParameter) params[i]);
			} else {
				ps.setObject(i + 1, params[i]);
			}
		}
	}
}
