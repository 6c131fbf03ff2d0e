package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a data set: their names in order, and each name's index.
 */
public class RowMeta implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Integer> indexes = new HashMap<>();

	/**
	 * Indexes follow argument order; a repeated name keeps its last index.
	 */
	public RowMeta(String... fieldNames) {
		for (int i = 0; i < fieldNames.length; i++) {
			indexes.put(fieldNames[i], i);
		}
	}

	public int getFieldIndex(String fieldName) {
		Integer index = indexes.get(fieldName);
		// An unknown name fails here instead of giving a null index to unbox.
		if (index == null) {
			throw new AlgoException("Field not found: " + fieldName);
		}
		return index;
	}
}
