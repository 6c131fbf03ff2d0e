package kd.bos.form.control.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Works out a grid drag: the dragged rows are taken out and put back, in their order, right
 * after the target row.
 */
public class DragEntryRow {

	/**
	 * Returns, for each position from minIndex to maxIndex, the old index of the row that lands
	 * there. Example: rows 0..5, from {1,2} to 4 gives [0,3,4,1,2,5].
	 */
	public List<Integer> getMoveAfterRowKeysList(int[] fromIndexs, int toIndex, int minIndex, int maxIndex) {
		// binarySearch needs a sorted array; sorting a clone leaves the caller's array as it was.
		int[] from = fromIndexs.clone();
		Arrays.sort(from);
		List<Integer> rows = new ArrayList<>(maxIndex - minIndex + 1);
		int target = toIndex;
		for (int i = minIndex; i <= maxIndex; i++) {
			if (Arrays.binarySearch(from, i) < 0) {
				rows.add(i);
			} else if (i <= toIndex) {
				// Each dragged row at or before the target moves the insertion point back by one.
				target--;
			}
		}
		// Clamped so that a target before minIndex or past the last row still inserts, at the
		// start or the end.
		int pos = Math.max(0, Math.min(rows.size(), target + 1 - minIndex));
		// Inserting from the last at one position leaves the dragged rows in ascending order.
		for (int i = from.length - 1; i >= 0; i--) {
			rows.add(pos, from[i]);
		}
		return rows;
	}
}
