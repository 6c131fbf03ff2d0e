package kd.bos.entity;

/**
 * The type of the rows that link a row to its source rows (for example after a push).
 */
public class LinkEntryType extends EntryType {

	/**
	 * Adds nothing to EntryType; these rows are told apart by their type alone.
	 */
	public LinkEntryType(String name) {
		super(name);
	}
}
