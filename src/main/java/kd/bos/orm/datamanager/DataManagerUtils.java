package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Gives the data manager of an entity type. Reading entry rows from the business tables is
 * written with the table page cache (issue 10); until then this throws.
 */
public final class DataManagerUtils {

	private DataManagerUtils() {
	}

	public static IDataManager getDataManager(IDataEntityType type) {
		throw new UnsupportedOperationException("data manager of " + type.getName() + " is not written yet");
	}
}
