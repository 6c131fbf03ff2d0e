package kd.bos.entity.property;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The collection property of an entry whose rows form a tree: each row names its parent row's
 * key in "pid", and a row's descendants follow it.
 */
public class TreeEntryProp extends EntryProp implements ITreeEntryProp {

	private static final String PID = "pid";

	public TreeEntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}

	/** The position after the row and all its descendants. */
	public static int getTreeEntryInsertPosition(DynamicObject[] rows, int row) {
		return getTreeEntryInsertPosition(Arrays.asList(rows), row);
	}

	public static int getTreeEntryInsertPosition(DynamicObjectCollection rows, int row) {
		// The collection is used directly as a List of rows.
		return getTreeEntryInsertPosition((List<DynamicObject>) rows, row);
	}

	private static int getTreeEntryInsertPosition(List<DynamicObject> rows, int row) {
		Set<Integer> sub = subRows(rows, row);
		// The cast relies on subRows always returning a TreeSet. With no descendants, row 2 gives
		// 3. With descendants at 3 and 5, it gives 6. max keeps the result past the row even when
		// every descendant lies before it.
		return sub.isEmpty() ? row + 1 : Math.max(row, ((TreeSet<Integer>) sub).last()) + 1;
	}

	/** False when a selected row has a child row that is not selected. */
	public static boolean canDeleteTreeEntryRows(DynamicObjectCollection rows, int[] selRows) {
		Set<Integer> selected = new HashSet<>();
		for (int r : selRows) {
			selected.add(r);
		}
		for (int r : selRows) {
			// A row with no descendants always passes. If row 2 is a child of row 1, selecting
			// both passes and selecting only row 1 fails.
			if (!selected.containsAll(subRows(rows, r))) {
				return false;
			}
		}
		return true;
	}

	/** The rows given and all their descendants, ascending. */
	public static int[] getTreeEntrySubRowsByIndexs(DynamicObjectCollection rows, int[] rowIndexs) {
		Set<Integer> all = new TreeSet<>();
		for (int r : rowIndexs) {
			all.add(r);
			all.addAll(subRows(rows, r));
		}
		// The TreeSet sorts and drops duplicates, so overlapping subtrees list each row once.
		return all.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The descendants of the row, ascending, with the row itself first when asked. */
	public static int[] getEntryNextRows(DynamicObjectCollection rows, int row, boolean includeSelf) {
		Set<Integer> all = subRows(rows, row);
		if (includeSelf) {
			// The row joins the ascending set by its index, among its descendants.
			all.add(row);
		}
		return all.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The number of rows in the row's subtree, the row included. */
	public static int getEntryNextRowCount(DynamicObjectCollection rows, int row) {
		// A row without a key, or out of range, gives 1, itself alone.
		return subRows(rows, row).size() + 1;
	}

	/**
	 * The indexes of the row's descendants: rows whose chain of pids leads to the row. A row
	 * without a key (null, blank or 0, the root pid) has none.
	 */
	private static Set<Integer> subRows(List<DynamicObject> rows, int row) {
		Set<Integer> result = new TreeSet<>();
		// An index out of range is treated like a row without a key: it has no descendants.
		Object pk = row < 0 || row >= rows.size() ? null : rows.get(row).getPkValue();
		if (pk == null || pk.toString().isEmpty() || "0".equals(pk.toString())) {
			return result;
		}
		Set<Object> ids = new HashSet<>();
		ids.add(rows.get(row).getPkValue());
		boolean grown = true;
		// Full passes repeat until one adds nothing, so a child listed before its parent is still
		// found. For rows 0 (key A), 1 (pid B) and 2 (key B, pid A), the first pass adds 2 and the
		// second adds 1.
		while (grown) {
			grown = false;
			for (int j = 0; j < rows.size(); j++) {
				DynamicObject r = rows.get(j);
				// Skipping the row itself and rows already taken ends the loop even when pids
				// cycle back to the row.
				if (j != row && !result.contains(j) && ids.contains(r.get(PID))) {
					result.add(j);
					ids.add(r.getPkValue());
					grown = true;
				}
			}
		}
		return result;
	}
}
