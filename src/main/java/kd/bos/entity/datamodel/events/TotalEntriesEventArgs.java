package kd.bos.entity.datamodel.events;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.Tuple;

/**
 * Asks the listeners to total a field over the entry rows that match the given value ranges.
 */
public class TotalEntriesEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String fieldKey;
	private final List<Tuple<BigDecimal, BigDecimal>> valueList;

	public TotalEntriesEventArgs(String fieldKey, List<Tuple<BigDecimal, BigDecimal>> valueList) {
		// The field key is the event source, and EventObject rejects a null source, so the key
		// must not be null.
		super(fieldKey);
		this.fieldKey = fieldKey;
		// The list is kept as passed, so listeners see the caller's own list.
		this.valueList = valueList;
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public List<Tuple<BigDecimal, BigDecimal>> getValueList() {
		return valueList;
	}
}
