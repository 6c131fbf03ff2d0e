package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A data entity: typed values plus the state that tracks where it came from and what changed.
 */
public abstract class DataEntityBase {

	/**
	 * DataEntityState reads the property list and its ordinals from this type.
	 */
	public abstract IDataEntityType getDataEntityType();

	public abstract DataEntityState getDataEntityState();
}
