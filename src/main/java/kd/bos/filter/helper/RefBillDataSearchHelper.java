package kd.bos.filter.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;

/**
 * Checks on the bill a referenced-bill field searches in.
 */
public final class RefBillDataSearchHelper {

	private RefBillDataSearchHelper() {
	}

	/**
	 * Throws when the bill has no field named fieldName to search a typed number in.
	 */
	public static void checkRefBillIsExistTableFields(MainEntityType billType, String displayName, String fieldName) {
		// The message names the referring field's display name, the bill's name and the missing
		// field, in that order.
		if (billType.findProperty(fieldName) == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("%1$s引用的单据%2$s没有字段%3$s。",
					"RefBillDataSearchHelper_0", "bos-entity-core"), displayName, billType.getName(), fieldName));
		}
	}
}
