package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The type of tree entry rows: each row names its parent row through the pid property.
 */
public interface ITreeEntryType extends IDataEntityType {

	/**
	 * Returns the property, not a value; read it from each row to get that row's parent.
	 */
	IDataEntityProperty getPidProperty();
}
