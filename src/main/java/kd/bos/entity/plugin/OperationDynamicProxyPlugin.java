/*
 * Forwards operation events to plugins registered dynamically in EntityDynamicPluginCache for the
 * current form, event name and operation type. Each event handler calls getPlugins with its own
 * event name. getPlugins turns the matching DynPlugin records into metadata maps and creates
 * instances through createPlugin. It also gives each instance this plugin's entity type, operation
 * meta, option, progress and operation result, and then the handler calls the same event on each
 * instance in list order. Instances are cached by class name in opPluginMap for the life of this
 * object, so a class listed under several events is created once and reused.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.dynplugin.EntityDynamicPluginCache;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.form.plugin.annotations.OperatePluginMethod;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.service.dynplugin.DynPlugin;
import kd.bos.util.CollectionUtils;
import kd.sdk.kingscript.mixture.MixtureFactory;
import kd.sdk.kingscript.mixture.PluginMixtureProxy;

/**
 * 动态代理插件
 */
public class OperationDynamicProxyPlugin extends AbstractOperationServicePlugIn{

	@OperatePluginMethod
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		String eventmethod = "afterExecuteOperationTransaction";
		List<IOperationServicePlugIn> plugins = getPlugins(eventmethod);
		// getPlugins returns null when operateMeta is null or nothing is registered for this form,
		// event and operation key, so the guard turns the event into a no-op.
		if (CollectionUtils.isNotEmpty(plugins)) {
			for (IOperationServicePlugIn plugin :plugins) {
				plugin.afterExecuteOperationTransaction(e);
			}
		}
	}

	@OperatePluginMethod
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		String eventmethod = "beforeExecuteOperationTransaction";
		List<IOperationServicePlugIn> plugins = getPlugins(eventmethod);
		// Each dynamic plugin receives the same args object, so a cancel flag or message set by
		// one plugin is visible to the ones after it.
		if (CollectionUtils.isNotEmpty(plugins)) {
			for (IOperationServicePlugIn plugin :plugins) {
				plugin.beforeExecuteOperationTransaction(e);
			}
		}
	}

	@OperatePluginMethod
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String eventmethod = "beginOperationTransaction";
		List<IOperationServicePlugIn> plugins = getPlugins(eventmethod);
		// The list is fetched again on every event; cached instances are reused but have their
		// context reset each time.
		if (CollectionUtils.isNotEmpty(plugins)) {
			for (IOperationServicePlugIn plugin :plugins) {
				plugin.beginOperationTransaction(e);
			}
		}
	}

	@OperatePluginMethod
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String eventmethod = "endOperationTransaction";
		List<IOperationServicePlugIn> plugins = getPlugins(eventmethod);
		// Order follows the order of the DynPlugin records returned by the cache.
		if (CollectionUtils.isNotEmpty(plugins)) {
			for (IOperationServicePlugIn plugin :plugins) {
				plugin.endOperationTransaction(e);
			}
		}
	}

	@OperatePluginMethod
	public void onAddValidators(AddValidatorsEventArgs e) {
		String eventmethod = "onAddValidators";
		List<IOperationServicePlugIn> plugins = getPlugins(eventmethod);
		// Validators added here go into the same args object that this plugin itself received.
		if (CollectionUtils.isNotEmpty(plugins)) {
			for (IOperationServicePlugIn plugin :plugins) {
				plugin.onAddValidators(e);
			}
		}
	}

	@OperatePluginMethod
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		String eventmethod = "onPreparePropertys";
		List<IOperationServicePlugIn> plugins = getPlugins(eventmethod);
		// Properties requested by dynamic plugins are added to the caller's args, so they are
		// loaded for the whole operation.
		if (CollectionUtils.isNotEmpty(plugins)) {
			for (IOperationServicePlugIn plugin :plugins) {
				plugin.onPreparePropertys(e);
			}
		}
	}

	@OperatePluginMethod
	public void rollbackOperation(RollbackOperationArgs e) {
		String eventmethod = "rollbackOperation";
		List<IOperationServicePlugIn> plugins = getPlugins(eventmethod);
		// Plugins that are skipped at creation time, such as an unsupported code type, are simply
		// absent from this loop.
		if (CollectionUtils.isNotEmpty(plugins)) {
			for (IOperationServicePlugIn plugin :plugins) {
				plugin.rollbackOperation(e);
			}
		}
	}

	/**
	 * Keyed by class name, so two records with the same class name share one instance whatever
	 * their code type.
	 */
	private Map<String, IOperationServicePlugIn> opPluginMap = new HashMap<>(10);

	private List<IOperationServicePlugIn> getPlugins(String eventmethod){
		// The form id for the lookup is the entity type's name; billEntityType must already be set
		// by the context.
		String formId = this.billEntityType.getName();
		if(operateMeta == null) {
			return null;
		}
		// The operation key is the "type" entry of operateMeta, or an empty string when that entry
		// is absent.
		String operationKey = operateMeta.get("type") == null ? "" : (String) operateMeta.get("type");
		List<DynPlugin> dynamicPlugins = EntityDynamicPluginCache.getDynamicPlugins(formId,eventmethod,operationKey);
		if(CollectionUtils.isNotEmpty(dynamicPlugins)) {
			List<Map<String,Object>> plugins = new ArrayList<>(dynamicPlugins.size());
			for (int i=0; i < dynamicPlugins.size(); i++){
				// createPlugin reads only "className" and "type"; the other entries are filled
				// with fixed values and are not read below.
				Map<String, Object> plugin = new LinkedHashMap<>(6);
				plugin.put("className", dynamicPlugins.get(i).getClassName());
				plugin.put("rowKey", Integer.valueOf(0));
				plugin.put("enabled", true);
				// The DynPlugin code type chooses the creation path in createPlugin, for example 0
				// for TypesContainer and 4 for the mixture proxy.
				plugin.put("type", Integer.valueOf(dynamicPlugins.get(i).getCodeType()));
				plugin.put("events", new ArrayList<Map<String, Object>>(0));
				plugin.put("dynamicPlugin", false);
				plugins.add(plugin);
			}
			List<IOperationServicePlugIn> instancePlugins = createPlugin(plugins);
			if(CollectionUtils.isNotEmpty(instancePlugins)){
				// Context is reapplied even to cached instances, so a reused instance always sees
				// the current meta, option, progress and result.
				for (IOperationServicePlugIn plugin :instancePlugins) {
					// 上下文
					plugin.setContext(this.billEntityType, this.operateMeta,this.operateOption);
					// 进度
					plugin.setOperateProgress(operateProgress);
					// 操作结果
					plugin.initializeOperationResult(getOperationResult());
				}
			}
			return instancePlugins;
		}
		return null;
	}

	private List<IOperationServicePlugIn> createPlugin(List<Map<String, Object>> plugins) {
		List<IOperationServicePlugIn> opPlugIns = new ArrayList<>(plugins.size());
		if (plugins == null) {
			return opPlugIns;
		}
		for (Map<String, Object> ins : plugins) {
			int type = ((Integer) ins.get("type")).intValue();
			String className = (String) ins.get("className");
			// A cache hit skips creation entirely, so a type check never happens again for that
			// class name.
			IOperationServicePlugIn instance = this.opPluginMap.get(className);
			if(instance != null){
				opPlugIns.add(instance);
				continue;
			}
			// A code type other than 0 or 4, or type 4 while Plugin.enableRunKingScript() is
			// false, adds nothing, so the returned list can be shorter than the input.
			if (0 == type) {
				IOperationServicePlugIn javaInstance = (IOperationServicePlugIn) TypesContainer.createInstance(className);
				opPlugIns.add(javaInstance);
				this.opPluginMap.put(className, javaInstance);
			} else if (4 == type && Plugin.enableRunKingScript()) {
				try {
					IOperationServicePlugIn splugin = (IOperationServicePlugIn) MixtureFactory.createMixtureProxy(
							new PluginMixtureProxy(className, scriptPath -> ProjectInitializerManager.getEngineAutoDebug(scriptPath)));
					// A null proxy is neither added nor cached, so the next event tries to create
					// it again.
					if (splugin != null) {
						opPlugIns.add(splugin);
						this.opPluginMap.put(className, splugin);
					}
				} catch (Exception e) {
					// Any creation failure is rethrown unchecked and aborts the event that asked
					// for the plugins.
					throw new RuntimeException(e);
				}
			}
		}
		return opPlugIns;
	}
}
