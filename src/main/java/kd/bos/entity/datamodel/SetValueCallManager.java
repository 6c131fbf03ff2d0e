package kd.bos.entity.datamodel;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Guards setValue against re-entry: a cell already being written further up the call stack is
 * refused, so a change listener that writes the same cell again cannot loop.
 */
public class SetValueCallManager<T> {

	private final Deque<T> calls = new ArrayDeque<>();

	/**
	 * Returns false, and records nothing, when info is already on the stack.
	 */
	public boolean Push(T info) {
		// A linear scan, so its cost grows with nesting depth.
		if (calls.contains(info)) {
			return false;
		}
		calls.push(info);
		return true;
	}

	public void Pop() {
		// Call only after a Push that returned true. Otherwise this removes the outer caller's
		// entry, and on an empty stack ArrayDeque.pop throws NoSuchElementException.
		calls.pop();
	}
}
