package kd.sdk.kingscript.mixture;

/**
 * STAND-IN for the platform's KingScript mixture factory (plugin type 4): instead of binding a
 * Java interface to a KingScript class, it gives the plugin object that the named script leaves
 * under "plugin" when run on the JavaScript engine.
 */
public final class MixtureFactory {

	private MixtureFactory() {
	}

	public static Object createMixtureProxy(PluginMixtureProxy proxy) {
		return proxy.loadEngine().getContext().get("plugin");
	}
}
