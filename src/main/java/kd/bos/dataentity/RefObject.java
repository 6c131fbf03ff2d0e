package kd.bos.dataentity;

/**
 * A holder through which a method hands back a value (an out parameter).
 */
public class RefObject<T> {

	/**
	 * Public and mutable: the callee writes the result here for the caller to read.
	 */
	public T argvalue;

	public RefObject(T refarg) {
		argvalue = refarg;
	}
}
