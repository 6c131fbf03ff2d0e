/*
 * Checks how OperationServicePlugInProxy builds plugins from metadata maps of class name and type,
 * and fans every fire call out to them in list order. The metadata describes a Java class, a
 * script plugin of type 1 and one of type 4 that only loads while the KingScript system property
 * is set; a fourth entry of type 7 is skipped. Script plugins are built from JavaScript text that
 * calls back into record through Java.type. That is why the recorded events and args live in
 * static lists, which are cleared after each test.
 */
package kd.bos.entity.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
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

public class OperationServicePlugInProxyTest {

	static final List<String> EVENTS = new ArrayList<>();
	static final List<Object> ARGS = new ArrayList<>();

	/**
	 * Called from both the Java plugin and the scripts; who and event form entries such as
	 * java.initialize.
	 */
	public static void record(String who, String event, Object args) {
		EVENTS.add(who + "." + event);
		ARGS.add(args);
	}

	/** A Java plugin (type 0) that records each event; validatePrefix is slow. */
	public static class JavaPlugin extends AbstractOperationServicePlugIn {
		public void initialize(InitOperationArgs e) { record("java", "initialize", e); }
		public void onPreparePropertys(PreparePropertysEventArgs e) { record("java", "onPreparePropertys", e); }
		public void onAddValidators(AddValidatorsEventArgs e) { record("java", "onAddValidators", e); }
		public void validatePrefix(ValidatePrefixArgs e) {
			record("java", "validatePrefix", e);
			// The 30 ms sleep makes this call slow enough to stay in the operate log.
			try { Thread.sleep(30); } catch (InterruptedException ex) { throw new IllegalStateException(ex); }
		}
		public void beforeExecuteOperationTransaction(BeforeOperationArgs e) { record("java", "beforeExecuteOperationTransaction", e); }
		public void beginOperationTransaction(BeginOperationTransactionArgs e) { record("java", "beginOperationTransaction", e); }
		public void endOperationTransaction(EndOperationTransactionArgs e) { record("java", "endOperationTransaction", e); }
		public void rollbackOperation(RollbackOperationArgs e) { record("java", "rollbackOperation", e); }
		public void afterExecuteOperationTransaction(AfterOperationArgs e) { record("java", "afterExecuteOperationTransaction", e); }
		public void beforeSaveAuditLog(BeforeSaveAuditLogArg e) { record("java", "beforeSaveAuditLog", e); }
		public void onReturnOperation(ReturnOperationArgs e) { record("java", "onReturnOperation", e); }
	}

	/**
	 * Event names in firing order; they are also the method names the script defines and the order
	 * the test expects.
	 */
	static final String[] EVENT_NAMES = { "initialize", "onPreparePropertys", "onAddValidators", "validatePrefix",
			"beforeExecuteOperationTransaction", "beginOperationTransaction", "endOperationTransaction", "rollbackOperation",
			"afterExecuteOperationTransaction", "beforeSaveAuditLog", "onReturnOperation" };

	/** A script plugin that records each event; the "js" one cancels and supports split pages. */
	static String script(String who) {
		// Builds the plugin source: each event name becomes an impl function that records itself.
		// Only js cancels beforeExecuteOperationTransaction, and only js reports split-page
		// support.
		return "var T = Java.type('" + OperationServicePlugInProxyTest.class.getName() + "'); var impl = {};\n"
				+ "['" + String.join("','", EVENT_NAMES) + "'].forEach(function(n) {\n"
				+ "  impl[n] = function(e) { T.record('" + who + "', n, e);"
				+ ("js".equals(who) ? " if (n == 'beforeExecuteOperationTransaction') e.setCancel(true);" : "") + " };\n"
				+ "});\n"
				+ "impl.isSupportSplitPageMode = function() { return " + "js".equals(who) + "; };\n"
				+ "var plugin = new KDOperationPlugIn(impl);";
	}

	@AfterEach
	void clear() {
		// The property is JVM-wide, so it is cleared to keep one test's setting out of the next
		// test.
		System.clearProperty(Plugin.KINGSCRIPT_ENABLE);
		EVENTS.clear();
		ARGS.clear();
	}

	private static OperationServicePlugInProxy proxy() {
		EntityMetadataCache.registerPluginScript("opproxy_js", script("js"));
		EntityMetadataCache.registerPluginScript("opproxy_ks", script("ks"));
		List<Map<String, Object>> metas = new ArrayList<>();
		metas.add(meta(JavaPlugin.class.getName(), 0));
		metas.add(meta("opproxy_js", 1));
		// Type 7 produces no plugin in either test.
		metas.add(meta("opproxy_unknown", 7));
		// Type 4 loads only while the KingScript property is true, giving three plugins with it
		// and two without.
		metas.add(meta("opproxy_ks", 4));
		return new OperationServicePlugInProxy(metas);
	}

	private static Map<String, Object> meta(String className, int type) {
		Map<String, Object> m = new HashMap<>();
		m.put("className", className);
		m.put("type", type);
		return m;
	}

	@Test
	void eventsReachEveryPluginInOrder() {
		System.setProperty(Plugin.KINGSCRIPT_ENABLE, "true");
		OperationServicePlugInProxy proxy = proxy();
		proxy.setOperateLog(OperateLog.get(true));
		// Java, js and ks, with the type 7 entry left out.
		assertEquals(3, proxy.plugIns.size());
		MainEntityType bill = new MainEntityType("bill");
		OperateOption option = OperateOption.create();
		OperateProgress progress = new OperateProgress();
		OperationResult result = new OperationResult();
		// setContext, setProgress and fireInitializeOperationResult hand the same objects to every
		// plugin, which the loop below checks by identity.
		proxy.setContext(bill, new HashMap<>(), option);
		proxy.setProgress(progress);
		proxy.fireInitializeOperationResult(result);
		for (IOperationServicePlugIn p : proxy.plugIns) {
			AbstractOperationServicePlugIn ap = (AbstractOperationServicePlugIn) p;
			assertSame(bill, ap.billEntityType);
			assertSame(option, ap.operateOption);
			assertSame(progress, ap.operateProgress);
			assertSame(result, ap.getOperationResult());
		}

		BeforeOperationArgs before = new BeforeOperationArgs();
		Object[] args = { new InitOperationArgs(), new PreparePropertysEventArgs(), new AddValidatorsEventArgs(),
				new ValidatePrefixArgs(), before, new BeginOperationTransactionArgs(), new EndOperationTransactionArgs(),
				new RollbackOperationArgs(), new AfterOperationArgs(), new BeforeSaveAuditLogArg(), new ReturnOperationArgs() };
		proxy.fireInitialize((InitOperationArgs) args[0]);
		proxy.firePreparePropertys((PreparePropertysEventArgs) args[1]);
		proxy.fireOnAddValidators((AddValidatorsEventArgs) args[2]);
		proxy.fireValidatePrefix((ValidatePrefixArgs) args[3]);
		proxy.fireBeforeExecuteOperationTransaction(before);
		proxy.fireBeginOperationTransaction((BeginOperationTransactionArgs) args[5]);
		proxy.fireEndOperationTransaction((EndOperationTransactionArgs) args[6]);
		proxy.fireRollbackOperation((RollbackOperationArgs) args[7]);
		proxy.fireAfterExecuteOperationTransaction((AfterOperationArgs) args[8]);
		proxy.fireBeforeSaveAuditLog((BeforeSaveAuditLogArg) args[9]);
		proxy.fireReturnOperation((ReturnOperationArgs) args[10]);
		List<String> events = new ArrayList<>();
		List<Object> expectedArgs = new ArrayList<>();
		// The expected order goes event by event, and within each event java, js, ks, matching the
		// metadata order. Each plugin has to get the very same args object.
		for (int i = 0; i < EVENT_NAMES.length; i++) {
			for (String who : new String[] { "java", "js", "ks" }) {
				events.add(who + "." + EVENT_NAMES[i]);
				expectedArgs.add(args[i]);
			}
		}
		assertEquals(events, EVENTS);
		for (int i = 0; i < ARGS.size(); i++) {
			assertSame(expectedArgs.get(i), ARGS.get(i), EVENTS.get(i));
		}
		// the script plugin cancelled, and it is the one named though the Java plugin ran first
		assertTrue(before.isCancel());
		// The cancel name is the class of plugIns.get(1), the plugin built from the js script.
		assertEquals(proxy.plugIns.get(1).getClass().getName(), before.getCancelPlugName());
		// the Java plugin's slow call stays in the operate log, and most of its fast calls do not (a loaded machine may slow a few)
		List<String> javaLogs = proxy.getOperateLog().getLogs().stream().map(l -> l.substring(0, l.indexOf(' ')))
				.filter(l -> l.startsWith(JavaPlugin.class.getName())).toList();
		assertTrue(javaLogs.contains(JavaPlugin.class.getName() + ".validatePrefix"), javaLogs::toString);
		// At most 5 of the 11 Java calls may appear, since 11 / 2 is 5 in integer division.
		assertTrue(javaLogs.size() <= EVENT_NAMES.length / 2, javaLogs::toString);
		proxy.destory();
	}

	@Test
	void splitPageAndDisabledKingScript() {
		OperationServicePlugInProxy proxy = proxy();
		// Without the KingScript property, only the Java and js plugins load.
		assertEquals(2, proxy.plugIns.size());
		proxy.setSplitPage(true);
		BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs();
		// In split-page mode, beginOperationTransaction reaches only the plugin that supports it,
		// so only js records it.
		proxy.fireBeginOperationTransaction(begin);
		proxy.fireOnAddValidators(new AddValidatorsEventArgs());
		// onAddValidators still reaches both plugins, so the split-page filter applies only to
		// some events.
		assertEquals(List.of("js.beginOperationTransaction", "java.onAddValidators", "js.onAddValidators"), EVENTS);
	}
}
