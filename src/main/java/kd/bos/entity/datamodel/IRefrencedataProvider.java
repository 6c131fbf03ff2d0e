package kd.bos.entity.datamodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Loads the objects that basedata and referenced-bill fields point at, and fills them into rows
 * read from a page cache.
 */
public interface IRefrencedataProvider {

	void fillReferenceData(Object[] dataEntities, IDataEntityType dt);

	DynamicObject loadReferenceData(DynamicObjectType dt, Object pkValue);

	/**
	 * Loads many keys in one call instead of one loadReferenceData call per key.
	 */
	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, Object[] pkValues);

	/**
	 * Selects by filters instead of by key list.
	 */
	Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType dt, List<QFilter> qFilters);
}
