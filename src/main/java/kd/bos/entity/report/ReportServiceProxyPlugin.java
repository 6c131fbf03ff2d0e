/*
 * Builds the list of report data service extension plugins from plugin descriptors, then fires
 * events on them one by one. The constructor turns each descriptor into a Java, script or
 * KingScript plugin by its type code. fireAfterQuery wraps each plugin call in a trace span, and
 * invokeMethod times every call and keeps the log entry only for slow ones.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.plugin.KDOperationPlugIn;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.event.AfterQueryEvent;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.script.ScriptExecutor;
import kd.sdk.kingscript.mixture.MixtureFactory;
import kd.sdk.kingscript.mixture.PluginMixtureProxy;

public class ReportServiceProxyPlugin {

    /**
     * Trace type used for the span opened around each plugin call.
     */
    private static final String TRACETYPE_PLUGIN = "reportopplugin";

    /**
     * Plugins in descriptor order; events reach them in this same order.
     */
    protected List<IReportListDataServiceExt> plugIns = new ArrayList<>();

    /**
     * Holds the executor of the most recently created script plugin; each script plugin creation
     * replaces it.
     */
    private ScriptExecutor scriptExecutor;

    private OperateLog operateLog = OperateLog.get(false);

    public OperateLog getOperateLog() {
        return operateLog;
    }

    // 超过10毫秒，则记录插件性能日志
    protected static final long WARN_EXECUTE_TIME = 10L;

    /**
     * A null or empty list leaves the plugin list empty, so firing events does nothing.
     */
    public ReportServiceProxyPlugin(List<Plugin> plugins) {

        if (!CollectionUtils.isEmpty(plugins)) {
            for (int i = 0; i < plugins.size(); i++) {
                // The JSON round trip means the type and class name are read from a deserialized
                // copy, not from the caller's object.
                String pluginStr = SerializationUtils.toJsonString(plugins.get(i));
                Plugin plugin = SerializationUtils.fromJsonString(pluginStr, Plugin.class);
                int type = plugin.getType();
                String className = plugin.getClassName();

                // Type 0 is a Java class created by name, 1 a script plugin, 4 a KingScript
                // plugin; any other type is skipped without error.
                if (0 == type) {
                    // 普通插件
                    plugIns.add((IReportListDataServiceExt) TypesContainer.createInstance(className));
                } else if (1 == type) {
                    // A failure while creating a script plugin becomes an unchecked exception and
                    // aborts construction of the whole proxy.
                    try {
                        // 脚本插件
                        IReportListDataServiceExt splugin = this.createScriptPlugin(className);
                        if (splugin != null) {
                            plugIns.add(splugin);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                } else if (4 == type) {
                    // KingScript 插件
                    if (Plugin.enableRunKingScript()) {
                        try {
                            IReportListDataServiceExt splugin =
                                (IReportListDataServiceExt) MixtureFactory
                                    .createMixtureProxy(new PluginMixtureProxy(className,
                                        ProjectInitializerManager::getEngineAutoDebug));
                            if (splugin != null) {
                                plugIns.add(splugin);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * 创建脚本插件
     */
    private IReportListDataServiceExt createScriptPlugin(String scriptName) {
        // Runs the named script and expects it to put the plugin object in the context under
        // "plugin"; if the script leaves nothing there, null is returned and the constructor skips
        // it.
        String script = EntityMetadataCache.getPluginScripts(scriptName);
        scriptExecutor = ScriptExecutor.getOrCreate();
        // Makes the KDOperationPlugIn type available to the script before it runs.
        scriptExecutor.init((ctx) -> {
            ctx.require(new String[] {KDOperationPlugIn.class.getName()});
        });
        scriptExecutor.begin();
        scriptExecutor.exec(script);
        return (IReportListDataServiceExt) scriptExecutor.getContext().get("plugin");
    }

    /**
     * 触发各插件的查询行数据之后事件。
     * 
     * @param e 查询行数据之后的事件参数
     */
    public void fireAfterQuery(final AfterQueryEvent e) {
        invokeMethod((p) -> {
            // try-with-resources closes the span even when afterQuery throws.
            try (EntityTraceSpan span = EntityTracer.create(TRACETYPE_PLUGIN,
                String.format("%s.afterQuery", p.getClass().getName(), EntityTraceHint.getHintLinkAPM()))) {
                p.afterQuery(e);
            }
        }, "afterQuery", AfterQueryEvent.class);
    }

    /**
     * 逐个执行插件方法并打印插件执行日志辅助方法
     * 
     * @param consumer 对单个插件的调用
     * @param methodName 插件方法名，用于日志
     * @param parameterTypes 插件方法参数类型
     */
    private void invokeMethod(Consumer<IReportListDataServiceExt> consumer, String methodName, Class<?>... parameterTypes) {
        // If a plugin call throws, the loop stops, later plugins are not called and the started
        // log entry is neither ended nor removed.
        for (IReportListDataServiceExt pl : plugIns) {
            long beginTime = System.currentTimeMillis();
            String mothedName = pl.getClass().getName() + "." + methodName;
            this.getOperateLog().beginMothed(mothedName, null);
            consumer.accept(pl);
            // Example: a call taking 12 ms is kept in the operation log, while one taking 10 ms or
            // less is removed from it.
            long costTime = System.currentTimeMillis() - beginTime;
            if (costTime > WARN_EXECUTE_TIME) {
                this.getOperateLog().endMothed(mothedName, null);
            } else {
                this.getOperateLog().removeMothed(mothedName);
            }
        }
    }
}
