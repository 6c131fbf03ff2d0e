package kd.bos.dataentity.metadata.database;

import java.util.Map;
import java.util.TreeMap;

/**
 * The tables that store an entity type tree, by table name (case ignored).
 */
public class DbMetadataDatabase {

	/**
	 * Sorted and case-insensitive: "T_A" and "t_a" name one table.
	 */
	private final Map<String, DbMetadataTable> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Map<String, DbMetadataTable> getTables() {
		return tables;
	}
}
