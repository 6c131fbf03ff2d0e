package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entity types and plug-in scripts of the running application, filled by the library's
 * caller, which defines them.
 */
public final class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

	private EntityMetadataCache() {
	}

	public static void register(MainEntityType type) {
		// Keyed by type name; registering a second type with the same name replaces the first.
		TYPES.put(type.getName(), type);
	}

	public static void registerPluginScript(String name, String script) {
		// A script registered again under the same name replaces the earlier source.
		SCRIPTS.put(name, script);
	}

	/** The registered type of the entity number; throws when none is registered. */
	public static MainEntityType getDataEntityType(String entityName) {
		MainEntityType type = TYPES.get(entityName);
		if (type == null) {
			throw new IllegalArgumentException("entity type not registered: " + entityName);
		}
		return type;
	}

	/** The source of the registered plug-in script; null when none is registered. */
	public static String getPluginScripts(String scriptName) {
		return SCRIPTS.get(scriptName);
	}
}
