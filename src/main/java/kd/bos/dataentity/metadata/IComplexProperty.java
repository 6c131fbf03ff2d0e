package kd.bos.dataentity.metadata;

/**
 * A property whose value is one referenced entity of the complex type.
 */
public interface IComplexProperty extends IDataEntityProperty {

	/**
	 * DataEntitySerializer casts this to DynamicObjectType when reading the referenced entity.
	 */
	IDataEntityType getComplexType();
}
