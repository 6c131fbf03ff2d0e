package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The primary key snapshots of an entity loaded from the database, one per table.
 */
public class PkSnapshotSet {

	/**
	 * Never null on a new set; DataEntitySerializer appends snapshots in the order they were read.
	 */
	public List<PkSnapshot> Snapshots = new ArrayList<>();
}
