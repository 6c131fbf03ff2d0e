/*
 * Holds the operation's ordered list of service plugins and fans each lifecycle event out to them.
 * The constructor builds the list from metadata maps: type 0 creates a Java instance through
 * TypesContainer, type 1 runs a script whose context must publish "plugin", and type 4 creates a
 * mixture proxy when KingScript is enabled. registerPlugIn appends further instances. Most fire
 * methods go through invokeMethod, which times each call and keeps an OperateLog entry only for
 * slow ones. Every plugin call is wrapped in an EntityTracer span of type "opplugin". While
 * splitPage is set, transaction-phase and return events skip plugins that do not support
 * split-page mode.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.OperateProgress;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeforeSaveAuditLogArg;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.plugin.args.ValidatePrefixArgs;
import kd.bos.entity.plugin.manager.IPluginManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.script.ScriptExecutor;
import kd.sdk.kingscript.mixture.MixtureFactory;
import kd.sdk.kingscript.mixture.PluginMixtureProxy;

/**
 * 操作插件代理。
 */
public class OperationServicePlugInProxy {

	private static final Log logger = LogFactory.getLog(OperationServicePlugInProxy.class);

	/**
	 * Trace type passed to EntityTracer.create for every per-plugin span opened in this class.
	 */
	private static final String TRACETYPE_PLUGIN = "opplugin";

	/**
	 * Kept only so printPluginList can report what was registered, alongside what actually runs.
	 */
	private List<Map<String, Object>> pluginsMetas = null;

    /**
     * Events reach plugins in insertion order: constructor entries first, then any added by
     * registerPlugIn.
     */
    protected List<IOperationServicePlugIn> plugIns = new ArrayList<>();

    /**
     * Overwritten by each script plugin creation, so destory ends only the executor from the most
     * recent one.
     */
    private ScriptExecutor scriptExecutor;
    /**
     * When true, the transaction and return events call only plugins whose isSupportSplitPageMode
     * returns true.
     */
    private boolean splitPage;

    private OperateLog operateLog = OperateLog.get(false);

	/**
	 * Milliseconds, since invokeMethod compares it with a difference of System.currentTimeMillis
	 * values.
	 */
	protected static final long WARN_EXECUTE_TIME = 10;

	private IPluginManager pluginManager;

    public OperateLog getOperateLog() {
        return operateLog;
    }

    public void setOperateLog(OperateLog operateLog) {
        this.operateLog = operateLog;
    }

	/**
	 * Opens an OperateLog method entry per plugin before the call. Afterwards it ends the entry if
	 * the call took more than WARN_EXECUTE_TIME, otherwise it removes it. For example, a 12 ms
	 * call is kept while a 10 ms call is removed, because the comparison is strict. If a plugin
	 * throws, the exception leaves the loop and later plugins are not called.
	 */
	private void invokeMethod(Consumer<IOperationServicePlugIn> consumer, String methodName, Class<?>... parameterTypes){
		for (IOperationServicePlugIn pl : this.plugIns) {
			long beginTime = System.currentTimeMillis();
			String mothedName = pl.getClass().getName()+"."+methodName;
			getOperateLog().beginMothed(mothedName, null);
			consumer.accept(pl);
			long costTime = System.currentTimeMillis() - beginTime;
			if (costTime > WARN_EXECUTE_TIME) {
				getOperateLog().endMothed(mothedName, null);
			}else {
				getOperateLog().removeMothed(mothedName);
			}
		}
	}

    public OperationServicePlugInProxy(List<Map<String, Object>> plugins) {
    	this.pluginsMetas = plugins;
    	for (Map<String, Object> ins : plugins) {
            // Cast to int unboxes the value, so each map must carry an Integer "type" entry.
            int type = (int) ins.get("type");
            String className = (String) ins.get("className");
            // Types other than 0, 1 and 4 are ignored, and so is 4 while
            // Plugin.enableRunKingScript() is false.
            if (0 == type) {
                plugIns.add((IOperationServicePlugIn) TypesContainer.createInstance(className));
            } else if (1 == type) {
                try{
                    // A script that does not set "plugin" yields null and is skipped rather than
                    // added.
                    IOperationServicePlugIn splugin = createScriptPlugin1(className);
                    if (splugin != null) {
                        plugIns.add(splugin);
                    }
                }catch(Exception e){
                    // Checked failures are rethrown unchecked, so one bad entry makes the whole
                    // proxy construction fail.
                    throw new RuntimeException(e);
                }
            }else if (4 == type&& Plugin.enableRunKingScript()) {
				try {
					IOperationServicePlugIn splugin = (IOperationServicePlugIn) MixtureFactory
							.createMixtureProxy(new PluginMixtureProxy(className,
									scriptPath -> ProjectInitializerManager.getEngineAutoDebug(scriptPath)));
					if (splugin != null) {
						plugIns.add(splugin);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
        }
    }

    public IOperationServicePlugIn createScriptPlugin(String scriptName) {
    	return createScriptPlugin1(scriptName);
    }

    /**
     * Loads the script text by name from EntityMetadataCache. It prepares the executor by
     * requiring KDOperationPlugIn, calls begin and executes the script, then reads the "plugin"
     * variable from the script context. The cast fails if that variable holds something else.
     */
    private IOperationServicePlugIn createScriptPlugin1(String scriptName) {
        String script = EntityMetadataCache.getPluginScripts(scriptName);
        scriptExecutor = ScriptExecutor.getOrCreate();
        scriptExecutor.init(ctx -> ctx.require(KDOperationPlugIn.class.getName()));
        scriptExecutor.begin();
        scriptExecutor.exec(script);
        return (IOperationServicePlugIn) scriptExecutor.getContext().get("plugin");
    }

    /**
     * Call after events are finished; it ends the executor only if a script plugin was created.
     */
    public void destory() {
        if (scriptExecutor != null) {
            scriptExecutor.end();
        }
    }

    public void registerPlugIn(IOperationServicePlugIn plugIn) {
        this.plugIns.add(plugIn);
    }

    /**
     * Registered entries are labelled JavaClass for type 0 and JavaScript for type 1, with no
     * label for other types. The run list can differ from the registered list because skipped
     * types are missing and registerPlugIn adds extra plugins.
     */
    public void printPluginList() {
        StringBuilder sb = new StringBuilder();
        if (pluginsMetas != null && !pluginsMetas.isEmpty()) {
            sb.append("register plugIns: \r\n");
            for (Map<String, Object> ins : pluginsMetas) {
                int type = (int) ins.get("type");
                String className = (String) ins.get("className");
                if (0 == type) {
                	sb.append("JavaClass ");
                } else if (1 == type) {
                	sb.append("JavaScript ");
				}
                sb.append(className).append(" \r\n");
            }
        } else {
            sb.append("register plugIns: empty");
        }
        if (plugIns != null && !plugIns.isEmpty()) {
            sb.append("run plugIns: ");
            for (IOperationServicePlugIn plugIn : plugIns) {
                sb.append("\r\n").append(plugIn.getClass().getName());
            }
        } else {
            sb.append("run plugIns: empty");
        }
        getOperateLog().info(sb.toString());
    }
	/**
	 * 设置上下文
	 */
	public void setContext(MainEntityType billEntityType, Map<String,Object> operateMeta,OperateOption option) {
		// Must run before the fire methods so each plugin has its entity type, meta and option.
		for (IOperationServicePlugIn plugIn : this.plugIns) {
			plugIn.setContext(billEntityType, operateMeta,option);
		}
	}

    /**
     * 设置进度条。
     *
     * @param operateProgress
     */
    public void setProgress(OperateProgress operateProgress) {
        for (IOperationServicePlugIn plugIn : this.plugIns) {
            plugIn.setOperateProgress(operateProgress);
        }
    }

	public boolean isSplitPage() {
		return splitPage;
	}

	public void setSplitPage(boolean splitPage) {
		this.splitPage = splitPage;
	}

    /**
     * Invoked on the event the plug-in initializes. <p>
     * It is invoked directly after initializing
     * operation.
     */
    public void fireInitialize(InitOperationArgs e) {
		// Calls the plugins directly rather than through invokeMethod, so initialize is traced but
		// not timed in OperateLog.
		for (IOperationServicePlugIn p : this.plugIns) {
			try(EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN, String.format("%s.initialize", p.getClass().getName()))) {
				p.initialize(e);
			}
		}
    }

    public void setSubEntityType(EntityType entityType){
        for (IOperationServicePlugIn in : plugIns) {
        }
    }

    public void fireOnAddValidators(AddValidatorsEventArgs e) {
    	invokeMethod(plugin -> {
			try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,
					String.format("%s.onAddValidators", plugin.getClass().getName()))) {
				plugin.onAddValidators(e);
			}
		}, "onAddValidators", AddValidatorsEventArgs.class);
    }

	public void firePreparePropertys(PreparePropertysEventArgs e) {
		invokeMethod(plugin -> {
			try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,
					String.format("%s.onPreparePropertys", plugin.getClass().getName()))) {
				plugin.onPreparePropertys(e);
			}
		}, "onPreparePropertys", PreparePropertysEventArgs.class);
	}

    /**
     * Cancelling does not stop the loop; later plugins still run. Only the first canceller is
     * recorded, because the name is set only while blank. For example, if A and then B cancel, the
     * name stays A.
     */
    public void fireBeforeExecuteOperationTransaction(BeforeOperationArgs e) {
		invokeMethod(plugin -> {
			// 分录分页下，插件屏蔽掉
			if (!isSplitPage() || plugin.isSupportSplitPageMode()) {
				try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.beforeExecuteOperationTransaction", plugin.getClass().getName(), EntityTraceHint.getHintLinkAPM()))) {
					plugin.beforeExecuteOperationTransaction(e);
					if (e.isCancel() && StringUtils.isBlank(e.getCancelPlugName())) {
						e.setCancelPlugName(plugin.getClass().getName());
					}
				}
			}
		}, "beforeExecuteOperationTransaction", BeforeOperationArgs.class);
    }

    public void fireBeginOperationTransaction(BeginOperationTransactionArgs e) {
		invokeMethod(plugin -> {
			// 分录分页下，插件屏蔽掉
			if (!isSplitPage() || plugin.isSupportSplitPageMode()) {
				try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.beginOperationTransaction", plugin.getClass().getName(), EntityTraceHint.getHintLinkAPM()))) {
					plugin.beginOperationTransaction(e);
				}
			}
		}, "beginOperationTransaction", BeginOperationTransactionArgs.class);
    }

    public void fireEndOperationTransaction(EndOperationTransactionArgs e) {
		invokeMethod(plugin -> {
			// 分录分页下，插件屏蔽掉
			if (!isSplitPage() || plugin.isSupportSplitPageMode()) {
				try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.endOperationTransaction", plugin.getClass().getName(), EntityTraceHint.getHintLinkAPM()))) {
					plugin.endOperationTransaction(e);
				}
			}
		}, "endOperationTransaction", EndOperationTransactionArgs.class);
    }

    public void fireRollbackOperation(RollbackOperationArgs e) {
    	invokeMethod(plugin -> {
			// 分录分页下，插件屏蔽掉
			if (!isSplitPage() || plugin.isSupportSplitPageMode()) {
				try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.rollbackOperation", plugin.getClass().getName()))) {
					plugin.rollbackOperation(e);
				}
			}
		}, "rollbackOperation", RollbackOperationArgs.class);
    }

    public void fireAfterExecuteOperationTransaction(AfterOperationArgs e) {
    	invokeMethod(plugin -> {
			// 分录分页下，插件屏蔽掉
			if (!isSplitPage() || plugin.isSupportSplitPageMode()) {
				try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.afterExecuteOperationTransaction", plugin.getClass().getName(), EntityTraceHint.getHintLinkAPM()))) {
					plugin.afterExecuteOperationTransaction(e);
				}
			}
		}, "afterExecuteOperationTransaction", AfterOperationArgs.class);
    }

    /**
     * Direct loop like fireInitialize: no OperateLog timing and no split-page filter, so every
     * plugin receives the result.
     */
    public void fireInitializeOperationResult(OperationResult e) {
		for (IOperationServicePlugIn plugIn : this.plugIns) {
			try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN, String.format("%s.initializeOperationResult",plugIn.getClass().getName()))) {
				plugIn.initializeOperationResult(e);
			}
		}
    }

    public void fireReturnOperation(ReturnOperationArgs e) {
		invokeMethod(plugin -> {
			// Uses the same split-page filter as the transaction events.
			if (!isSplitPage() || plugin.isSupportSplitPageMode()) {
				try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.onReturnOperation", plugin.getClass().getName()))) {
					plugin.onReturnOperation(e);
				}
			}
		}, "onReturnOperation", ReturnOperationArgs.class);
    }

	/**
	 * No split-page filter here: every plugin is offered the audit log arg.
	 */
	public void fireBeforeSaveAuditLog(BeforeSaveAuditLogArg beforeSaveAuditLog) {
		invokeMethod(plugin -> {
			try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.beforeSaveAuditLog", plugin.getClass().getName()))) {
				plugin.beforeSaveAuditLog(beforeSaveAuditLog);
			}
		}, "beforeSaveAuditLog", BeforeSaveAuditLogArg.class);
	}

	/**
	 * Also unfiltered by split-page mode; all plugins see the same args object in list order.
	 */
	public void fireValidatePrefix(ValidatePrefixArgs validatePrefixArgs) {
		invokeMethod(plugin -> {
			try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,String.format("%s.validatePrefix", plugin.getClass().getName()))) {
				plugin.validatePrefix(validatePrefixArgs);
			}
		}, "validatePrefix", ValidatePrefixArgs.class);
	}
}
