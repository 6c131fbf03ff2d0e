package kd.bos.entity.datamodel;

import java.util.Comparator;

/**
 * Orders properties by their default-value position, lowest first; the sort is stable, so equal
 * positions keep the metadata order.
 */
public class PropertySeqItemSort implements Comparator<PropertySeqItem> {

	@Override
	public int compare(PropertySeqItem a, PropertySeqItem b) {
		// Integer.compare cannot overflow. Subtracting could: -2147483648 minus 1 wraps to
		// 2147483647 and reverses the order.
		return Integer.compare(a.getSeq(), b.getSeq());
	}
}
