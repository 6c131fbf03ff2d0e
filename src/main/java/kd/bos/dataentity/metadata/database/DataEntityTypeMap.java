package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Maps an entity type to its table. Build makes the tables of a whole type tree: one per type
 * with a table name (alias), each related to the table of the nearest stored parent type.
 */
public class DataEntityTypeMap {

	private final IDataEntityType dataEntityType;

	DataEntityTypeMap(IDataEntityType dataEntityType) {
		this.dataEntityType = dataEntityType;
	}

	public IDataEntityType getDataEntityType() {
		return dataEntityType;
	}

	/** Adds the tables of the type tree to the database, creating the database when null. */
	public static void Build(IDataEntityType dt, RefObject<DbMetadataDatabase> database) {
		// The new database goes back through the holder, so later builds can add to the same one.
		if (database.argvalue == null) {
			database.argvalue = new DbMetadataDatabase();
		}
		build(dt, null, database.argvalue);
	}

	private static void build(IDataEntityType dt, DbMetadataTable parent, DbMetadataDatabase db) {
		// A type without an alias gets no table. Its children attach to the table of the nearest
		// stored ancestor, or to none.
		DbMetadataTable table = parent;
		String alias = dt.getAlias();
		if (alias != null && !alias.isEmpty()) {
			table = new DbMetadataTable(alias, new DataEntityTypeMap(dt),
					parent == null ? null : new DbMetadataRelation(parent));
			// A repeated alias, case ignored, replaces the earlier table in the map.
			db.getTables().put(alias, table);
		}
		// Recurses into item types, so entries and sub-entries get tables too.
		for (ICollectionProperty prop : dt.getProperties().getCollectionProperties(false)) {
			if (prop.getItemType() != null) {
				build(prop.getItemType(), table, db);
			}
		}
	}
}
