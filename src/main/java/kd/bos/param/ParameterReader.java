package kd.bos.param;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

/**
 * Reads system parameters, kept in T_BAS_SYSPARAMETER as one JSON map per app, view type and org.
 */
public class ParameterReader {

	/**
	 * The parameter map of the app, view type and org, or null when none is stored.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> loadSystemParameterFromCache(AppParam param) {
		// Reads only the first matching row's FPARAMS. When no row matches, json is null. The keys
		// are bound in app, view type, org order.
		String json = DB.query(DBRoute.meta, "SELECT FPARAMS FROM T_BAS_SYSPARAMETER WHERE FAPPID = ? AND FVIEWTYPE = ? AND FORGID = ?",
				new Object[] { param.getAppId(), param.getViewType(), param.getOrgId() }, rs -> rs.next() ? rs.getString(1) : null);
		return SerializationUtils.fromJsonString(json, Map.class);
	}
}
