package kd.bos.dataentity.entity;

/**
 * Paging of one entry of an entity: the absolute index of the first loaded row, the total row
 * count (null when the entry was never paged) and the page size.
 */
public class EntryInfo {

	private int startRowIndex;
	/**
	 * Boxed so that null can mean the entry was never paged.
	 */
	private Integer rowCount;
	/**
	 * isSplitPage compares rowCount against this; at 0, the default, any positive count is a
	 * split.
	 */
	private int pageSize;

	public int getStartRowIndex() {
		return startRowIndex;
	}

	public void setStartRowIndex(int startRowIndex) {
		this.startRowIndex = startRowIndex;
	}

	public Integer getRowCount() {
		return rowCount;
	}

	public void setRowCount(Integer rowCount) {
		this.rowCount = rowCount;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
}
