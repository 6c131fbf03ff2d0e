package kd.bos.dataentity.metadata.database;

/**
 * The table of one entity type, with the relation to the table of its parent type (null for
 * the root table).
 */
public class DbMetadataTable {

	private final String name;
	/**
	 * Holds the entity type whose rows this table stores.
	 */
	private final DataEntityTypeMap dataEntityTypeMap;
	/**
	 * Null for a table whose type has no stored ancestor.
	 */
	private final DbMetadataRelation parentRelation;

	DbMetadataTable(String name, DataEntityTypeMap dataEntityTypeMap, DbMetadataRelation parentRelation) {
		this.name = name;
		this.dataEntityTypeMap = dataEntityTypeMap;
		this.parentRelation = parentRelation;
	}

	public String getName() {
		return name;
	}

	public DataEntityTypeMap getDataEntityTypeMap() {
		return dataEntityTypeMap;
	}

	public DbMetadataRelation getParentRelation() {
		return parentRelation;
	}
}
