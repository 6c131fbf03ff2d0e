package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterCondition.SimpleFilterRow;

/**
 * The filter and sort a user set on an entry grid, kept as JSON in the entry state; for a
 * sub-entry, with the parent row it was made on.
 */
public class EntryQueryParam {

	/**
	 * The lists are created up front and returned live, so callers add to them directly and never
	 * see null.
	 */
	private List<SimpleFilterRow> filterItems = new ArrayList<>();
	private List<SimpleFilterRow> defaultFilterRows = new ArrayList<>();
	private List<EntrySortItemInfo> sortItems = new ArrayList<>();
	/**
	 * Stays -1 until set, meaning no parent row is recorded.
	 */
	private int parentIndex = -1;

	public List<SimpleFilterRow> getFilterItems() {
		return filterItems;
	}

	public List<SimpleFilterRow> getDefaultFilterRows() {
		return defaultFilterRows;
	}

	public List<EntrySortItemInfo> getSortItems() {
		return sortItems;
	}

	public int getParentIndex() {
		return parentIndex;
	}

	public void setParentIndex(int parentIndex) {
		this.parentIndex = parentIndex;
	}

	public boolean needFilterAndSort() {
		// Any filter row, default or user, or any sort item means the entry must be filtered or
		// sorted.
		return !filterItems.isEmpty() || !defaultFilterRows.isEmpty() || !sortItems.isEmpty();
	}

	/**
	 * The default rows and the user's rows together.
	 */
	public FilterCondition buildFilterCondition() {
		FilterCondition condition = new FilterCondition();
		// Default rows go first, then the user's rows, each in list order. Neither source list is
		// changed.
		condition.getFilterRows().addAll(defaultFilterRows);
		condition.getFilterRows().addAll(filterItems);
		return condition;
	}
}
