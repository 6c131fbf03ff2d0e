package kd.bos.script;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.KDOperationPlugIn;

/**
 * STAND-IN for the platform's KingScript engine host (plugin type 4), a whole script engine that
 * is not rebuilt here. It runs the named script, as registered with EntityMetadataCache, on the
 * same JavaScript engine as type 1 plugins, and gives back that engine with the script's scope.
 */
public final class ProjectInitializerManager {

	private ProjectInitializerManager() {
	}

	public static ScriptExecutor getEngineAutoDebug(String scriptPath) {
		ScriptExecutor executor = ScriptExecutor.getOrCreate();
		executor.init(ctx -> ctx.require(KDOperationPlugIn.class.getName()));
		executor.begin();
		executor.exec(EntityMetadataCache.getPluginScripts(scriptPath));
		return executor;
	}
}
