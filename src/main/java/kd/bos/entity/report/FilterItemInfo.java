package kd.bos.entity.report;

import java.io.Serializable;

/**
 * One condition of a report's filter: a property, how it is compared (such as "TODAY" or
 * "BETWEEN") and the value it is compared with.
 */
public class FilterItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All fields are fixed at construction, so a condition never changes after it is built.
	 */
	private final String propName;
	private final Object value;
	private final String compareType;

	public FilterItemInfo(String propName, Object value, String compareType) {
		this.propName = propName;
		this.value = value;
		this.compareType = compareType;
	}

	public String getPropName() {
		return propName;
	}

	public Object getValue() {
		return value;
	}

	public String getCompareType() {
		return compareType;
	}
}
