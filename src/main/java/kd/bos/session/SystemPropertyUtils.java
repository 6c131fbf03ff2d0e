package kd.bos.session;

/**
 * Settings that a tenant may override: the system property "tenantId_key" wins over "key".
 */
public final class SystemPropertyUtils {

	private SystemPropertyUtils() {
	}

	public static String getProptyByTenant(String key, String tenantId) {
		// Returns null when neither property is set. A null tenantId looks up "null_" + key.
		return System.getProperty(tenantId + "_" + key, System.getProperty(key));
	}
}
