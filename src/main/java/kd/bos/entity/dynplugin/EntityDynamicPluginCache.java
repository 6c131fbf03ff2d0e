package kd.bos.entity.dynplugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.service.dynplugin.DynPlugin;

/**
 * The operation plugins registered at run time, per form, event method and operation type, in
 * the order they were registered.
 */
public final class EntityDynamicPluginCache {

	/**
	 * Static and concurrent: registrations last for the life of the JVM and may come from any
	 * thread.
	 */
	private static final Map<String, List<DynPlugin>> PLUGINS = new ConcurrentHashMap<>();

	private EntityDynamicPluginCache() {
	}

	public static void register(String formId, String eventMethod, String operationType, DynPlugin plugin) {
		// computeIfAbsent creates one list per key even when threads register at once, and the
		// copy-on-write list lets readers iterate while others add.
		PLUGINS.computeIfAbsent(key(formId, eventMethod, operationType), k -> new CopyOnWriteArrayList<>()).add(plugin);
	}

	/**
	 * Null when nothing is registered for the form, event method and operation type.
	 */
	public static List<DynPlugin> getDynamicPlugins(String formId, String eventMethod, String operationType) {
		// The live list, so later registrations show up in a list already handed out.
		return PLUGINS.get(key(formId, eventMethod, operationType));
	}

	private static String key(String formId, String eventMethod, String operationType) {
		return formId + "|" + eventMethod + "|" + operationType;
	}
}
