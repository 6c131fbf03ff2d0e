package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Gives the data manager of an entity type, which reads its entities from the business tables.
 */
public final class DataManagerUtils {

	private DataManagerUtils() {
	}

	public static IDataManager getDataManager(IDataEntityType type) {
		// Each call returns a new manager, so paging set on one never carries over to the next.
		return new DataManager(type);
	}
}
