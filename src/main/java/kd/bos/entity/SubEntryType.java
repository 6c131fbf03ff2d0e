package kd.bos.entity;

/**
 * The type of the rows of a sub-entry; its parent is the entry type.
 */
public class SubEntryType extends EntryType {

	public SubEntryType(String name) {
		// Adds no members; the link to its entry comes from the collection property that holds
		// these rows.
		super(name);
	}
}
