package kd.bos.dataentity.metadata.database;

/**
 * The link from a child table to the table of its parent rows.
 */
public class DbMetadataRelation {

	/**
	 * Points upward only; the parent table keeps no list of its children.
	 */
	private final DbMetadataTable parentTable;

	DbMetadataRelation(DbMetadataTable parentTable) {
		this.parentTable = parentTable;
	}

	public DbMetadataTable getParentTable() {
		return parentTable;
	}
}
