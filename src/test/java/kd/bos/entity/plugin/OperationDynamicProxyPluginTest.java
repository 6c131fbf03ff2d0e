/*
 * Checks that OperationDynamicProxyPlugin, placed in an OperationServicePlugInProxy, forwards
 * events to plugins registered at run time in EntityDynamicPluginCache. The plugins are looked up
 * by the entity name and by the operation type taken from the context map. The dynamic plugin
 * records each call in SEEN, so the test can compare instances, options, results and event args by
 * identity.
 */
package kd.bos.entity.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.dynplugin.EntityDynamicPluginCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.service.dynplugin.DynPlugin;

class OperationDynamicProxyPluginTest {

	/**
	 * Static because the proxy creates the plugin itself, so the test never holds a reference to
	 * it.
	 */
	static final List<Object[]> SEEN = new ArrayList<>();

	/** Registered at run time; records itself, its option and its result on each event. */
	public static class DynJavaPlugin extends AbstractOperationServicePlugIn {
		public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
			SEEN.add(new Object[] { this, operateOption, getOperationResult(), e });
		}
		public void onAddValidators(AddValidatorsEventArgs e) {
			SEEN.add(new Object[] { this, operateOption, getOperationResult(), e });
		}
	}

	@Test
	void forwardsToRegisteredPlugins() {
		String cls = DynJavaPlugin.class.getName();
		// Three registrations, two for save and one for audit; with type save, only the first two
		// can fire.
		EntityDynamicPluginCache.register("dynproxy_bill", "beforeExecuteOperationTransaction", "save", new DynPlugin(cls, 0));
		EntityDynamicPluginCache.register("dynproxy_bill", "onAddValidators", "save", new DynPlugin(cls, 0));
		EntityDynamicPluginCache.register("dynproxy_bill", "onAddValidators", "audit", new DynPlugin(cls, 0));
		MainEntityType bill = new MainEntityType("dynproxy_bill");
		OperationServicePlugInProxy proxy = new OperationServicePlugInProxy(new ArrayList<>());
		proxy.registerPlugIn(new OperationDynamicProxyPlugin());
		OperateOption first = OperateOption.create();
		OperationResult result = new OperationResult();
		proxy.setContext(bill, Map.of("type", "save"), first);
		// The result handed over here has to reach the dynamic plugin's getOperationResult.
		proxy.fireInitializeOperationResult(result);
		BeforeOperationArgs before = new BeforeOperationArgs();
		proxy.fireBeforeExecuteOperationTransaction(before);
		// No plugin is registered for rollback, so this adds nothing to SEEN.
		proxy.fireRollbackOperation(new RollbackOperationArgs());
		OperateOption second = OperateOption.create();
		// A new context with a new option; the plugin already created has to see it on the next
		// event.
		proxy.setContext(bill, Map.of("type", "save"), second);
		AddValidatorsEventArgs add = new AddValidatorsEventArgs();
		proxy.fireOnAddValidators(add);

		// One record each for beforeExecuteOperationTransaction and onAddValidators; the audit
		// registration never runs.
		assertEquals(2, SEEN.size());
		// Both events reach one plugin instance, so it is created once and then reused.
		assertSame(SEEN.get(0)[0], SEEN.get(1)[0], "created once");
		assertSame(first, SEEN.get(0)[1]);
		assertSame(second, SEEN.get(1)[1]);
		assertSame(result, SEEN.get(0)[2]);
		assertSame(before, SEEN.get(0)[3]);
		assertSame(add, SEEN.get(1)[3]);
	}
}
