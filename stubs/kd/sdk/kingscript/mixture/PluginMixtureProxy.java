package kd.sdk.kingscript.mixture;

import java.util.function.Function;

import kd.bos.script.ScriptExecutor;

/**
 * STAND-IN for the platform's KingScript plugin descriptor (plugin type 4): the script name and
 * how to get the engine that has run it.
 */
public class PluginMixtureProxy {

	private final String className;

	private final Function<String, ScriptExecutor> engineLoader;

	public PluginMixtureProxy(String className, Function<String, ScriptExecutor> engineLoader) {
		this.className = className;
		this.engineLoader = engineLoader;
	}

	ScriptExecutor loadEngine() {
		return engineLoader.apply(className);
	}
}
