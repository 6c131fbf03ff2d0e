package kd.bos.dataentity.metadata;

/**
 * A property whose value is a collection of entities of the item type.
 */
public interface ICollectionProperty extends IDataEntityProperty {

	/**
	 * May be null; DataEntityTypeMap then skips the property.
	 */
	IDataEntityType getItemType();
}
