package kd.bos.permission.api;

import kd.bos.orm.query.QFilter;

/**
 * Permission service: the data rule that limits what a user may pick in a basedata field.
 */
public interface ICorePermissionService {

	/**
	 * The filter limits what userId may pick in field propKey of entityNum.
	 */
	QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId);
}
