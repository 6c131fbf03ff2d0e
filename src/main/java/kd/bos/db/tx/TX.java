package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

/**
 * Transaction blocks of the current thread, kept as a stack; the innermost open block decides
 * where {@link DB} runs a statement. Use with try-with-resources.
 */
public final class TX {

	/**
	 * withInitial gives each thread its own empty stack.
	 */
	private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

	private TX() {
	}

	/**
	 * Opens a transaction of its own, on its own connection, whatever block is open around it:
	 * the statements inside commit together when the handle closes, or roll back.
	 */
	public static TXHandle requiresNew() {
		// The connection is taken before the push and is released by TXHandle.close.
		return push(new TXHandle(DB.getConnection(false)));
	}

	/**
	 * Runs the statements inside outside any open transaction, each committed on its own.
	 */
	public static TXHandle notSupported() {
		return push(new TXHandle(null));
	}

	/**
	 * The innermost open block of this thread, or null when none is open.
	 */
	public static TXHandle current() {
		// peek answers null on an empty stack.
		return STACK.get().peek();
	}

	private static TXHandle push(TXHandle handle) {
		STACK.get().push(handle);
		return handle;
	}

	static void pop(TXHandle handle) {
		// Removes this handle wherever it sits, so a block closed out of order leaves the other
		// blocks on the stack.
		STACK.get().remove(handle);
	}
}
