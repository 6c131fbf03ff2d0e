package kd.bos.entity.formula;

/**
 * An out parameter: a value a call hands back beside its result.
 */
public class OutValue<T> {

	/**
	 * Null until set. Read it only when the call returned true.
	 */
	private T value;

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
