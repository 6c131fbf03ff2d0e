package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Copies of data entities.
 */
public final class OrmUtils {

	private OrmUtils() {
	}

	/**
	 * A deep copy of a DynamicObject: values are copied, collections copied row by row and
	 * referenced objects shared. The copy is a new entity with no state bits set.
	 *
	 * @param onlyDbProperty copy only stored properties (with an alias) and collections
	 * @param clearPrimaryKeyValue leave the primary keys of the copy and its rows empty
	 */
	public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject source = (DynamicObject) dataEntity;
		// Built from the type alone, so the copy starts with no values set.
		DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
		IDataEntityProperty pk = source.getDataEntityType().getPrimaryKey();
		for (IDataEntityProperty prop : source.getDataEntityType().getProperties()) {
			Object value = source.getDataStorage().getLocalValue(prop);
			// Null values stay unset on the copy; the key check applies at every level, because
			// the flag is passed down to the rows.
			if (value == null || (clearPrimaryKeyValue && prop == pk)) {
				continue;
			}
			if (prop instanceof ICollectionProperty) {
				DynamicObjectCollection rows = (DynamicObjectCollection) value;
				// Rows go into the copy's own collection, so the source collection is never
				// shared.
				DynamicObjectCollection target = copy.getDynamicObjectCollection(prop);
				for (DynamicObject row : rows) {
					target.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
				}
			} else if (!onlyDbProperty || StringUtils.isNotBlank(prop.getAlias())) {
				copy.getDataStorage().setLocalValue(prop, value);
			}
		}
		return copy;
	}
}
