package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Finds a platform service by its interface: the first implementation registered for it under
 * META-INF/services, one instance per interface.
 */
public class ServiceSvcFactory {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	public static <T> T getService(Class<T> type) {
		// When no service is found, the exception leaves nothing cached, so a later call retries.
		// Once found, the same instance is always returned.
		return type.cast(SERVICES.computeIfAbsent(type, t -> ServiceLoader.load(t).findFirst()
				.orElseThrow(() -> new KDException(BosErrorCode.systemError, "no service for " + t.getName()))));
	}
}
