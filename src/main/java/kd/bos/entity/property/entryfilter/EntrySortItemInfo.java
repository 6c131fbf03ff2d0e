package kd.bos.entity.property.entryfilter;

/**
 * How an entry grid is sorted on one column: style 0 none, 1 ascending, 2 descending. The real
 * field name, or else the column with its first display property, is the sort key.
 */
public class EntrySortItemInfo {

	private String sortColumnName;
	private int sortStyle;
	private String realFieldName;
	private String[] displayProps;

	/**
	 * Leaves every field unset: no column, and style 0, meaning no sort.
	 */
	public EntrySortItemInfo() {
	}

	public EntrySortItemInfo(String sortColumnName, int sortStyle) {
		this.sortColumnName = sortColumnName;
		// The real field name and display properties stay null here, so the column name alone is
		// the sort key.
		this.sortStyle = sortStyle;
	}

	public String getSortColumnName() {
		return sortColumnName;
	}

	public int getSortStyle() {
		return sortStyle;
	}

	public String getRealFieldName() {
		return realFieldName;
	}

	public String[] getDisplayProps() {
		return displayProps;
	}
}
