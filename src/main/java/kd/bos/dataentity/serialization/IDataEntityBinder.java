package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Chooses the properties DataEntitySerializer writes; callers override to force some in.
 */
public interface IDataEntityBinder {

	/** Simple values always; references and collections as the option says. */
	default boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
		// Collection is checked first, so a property that is both follows the collection flag.
		if (prop instanceof ICollectionProperty) {
			return option.isIncludeCollectionProperty();
		}
		if (prop instanceof IComplexProperty) {
			return option.isIncludeComplexProperty();
		}
		// Simple values are written whatever the option says.
		return true;
	}
}
