/*
 * Creates an instance of a class named at run time by calling its no-argument constructor. The
 * Class is loaded and initialized once per name and kept in a shared concurrent map.
 */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates plug-in instances from their class names through the context class loader; the
 * classes are looked up once.
 */
public final class TypesContainer {

	private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();

	private TypesContainer() {
	}

	private static Class<?> getOrRegister(String className) {
		// A failed lookup throws out of computeIfAbsent, so no entry is stored and the next call
		// tries again.
		return TYPES.computeIfAbsent(className, name -> {
			try {
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				return Class.forName(name, true, loader != null ? loader : TypesContainer.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("class not found: " + name, e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <T> T createInstance(String className) {
		try {
			return (T) getOrRegister(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
		}
	}
}
