package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the platform service that implements an interface, through the Java ServiceLoader
 * (META-INF/services); null when none is installed.
 */
public final class ServiceFactory {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	private ServiceFactory() {
	}

	public static Object getService(Class<?> clazz) {
		// Only found services are kept. computeIfAbsent stores no null, so a missing service is
		// searched for again on every call.
		return SERVICES.computeIfAbsent(clazz, c -> ServiceLoader.load(c).findFirst().orElse(null));
	}
}
