/*
 * Checks the order in which a report's query steps run: the data plugin first, then each extension
 * plugin's afterQuery through ReportServiceProxyPlugin, in list order. Every step returns a new
 * one-row data set whose "steps" text is the previous text plus ">" and the step's name, so the
 * final string records which steps ran and in what order. The expected strings show that the type
 * 0 class and the type 1 script always run. The type 7 entry adds nothing, and the type 4 script
 * is applied only after Plugin.KINGSCRIPT_ENABLE is set to "true".
 */
package kd.bos.entity.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.Plugin;
import kd.bos.event.AfterQueryEvent;

public class ReportServiceProxyPluginTest {

	/** The report's data plugin, which reports progress: one row telling whether it saw the query parameters it was given. */
	public static class DataPlugin extends AbstractReportListDataPlugin {
		@Override
		public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
			setProgress(50);
			// The "true" part holds only if getQueryParam() returns the very object passed to
			// query; the selection object is appended as text.
			return steps("data:" + (getQueryParam() == queryParam) + ":" + getSelectedObj());
		}
	}

	/** An extension plugin (type 0) that replaces the data set. */
	public static class JavaExt extends AbstractReportListDataPluginExt {
		@Override
		public void afterQuery(AfterQueryEvent event) {
			event.setDataSet(then(event.getDataSet(), "java"));
		}
	}

	static DataSet steps(String steps) {
		return Algo.createDataSet(new RowMeta("steps"), List.<Object[]>of(new Object[] { steps }));
	}

	public static DataSet then(DataSet dataSet, String who) {
		// Reads the single row with next(), so the incoming data set is consumed and a fresh one
		// is returned.
		return steps(dataSet.next().getString("steps") + ">" + who);
	}

	static String script(String who) {
		// Builds a script that reaches this class through Java.type and defines plugin as an
		// AbstractReportListDataPluginExt whose afterQuery calls then with the given name.
		return "var T = Java.type('" + ReportServiceProxyPluginTest.class.getName() + "');"
				+ "var plugin = new (Java.type('" + AbstractReportListDataPluginExt.class.getName() + "'))({"
				+ " afterQuery: function(e) { e.setDataSet(T.then(e.getDataSet(), '" + who + "')); } });";
	}

	@AfterEach
	void clear() {
		// The flag is a system property, so it would otherwise stay set for later tests.
		System.clearProperty(Plugin.KINGSCRIPT_ENABLE);
	}

	@Test
	void dataPluginThenExtensionPlugins() {
		ReportTaskParam task = new ReportTaskParam();
		task.setReportName("rsp_report");
		task.setDataSource(DataPlugin.class.getName());
		EntityMetadataCache.registerPluginScript("rsp_js", script("js"));
		EntityMetadataCache.registerPluginScript("rsp_ks", script("ks"));
		task.setPluginExtplugins(List.of(new Plugin(JavaExt.class.getName(), 0), new Plugin("rsp_js", 1),
				new Plugin("rsp_other", 7), new Plugin("rsp_ks", 4)));
		ReportQueryParam queryParam = new ReportQueryParam();

		// The data set built from the data plugin named in setDataSource is the one the extension
		// chain starts from.
		AfterQueryEvent event = new AfterQueryEvent(queryParam, task.getDataSource(queryParam, "sel").getDataSet());
		new ReportServiceProxyPlugin(task.getPluginExtplugins()).fireAfterQuery(event);
		assertEquals("data:true:sel>java>js", event.getDataSet().next().getString("steps"));

		// The same plugin list, rebuilt with the flag on, must now add the ks step after js.
		System.setProperty(Plugin.KINGSCRIPT_ENABLE, "true");
		event = new AfterQueryEvent(queryParam, task.getDataSource(queryParam, "sel").getDataSet());
		new ReportServiceProxyPlugin(task.getPluginExtplugins()).fireAfterQuery(event);
		assertEquals("data:true:sel>java>js>ks", event.getDataSet().next().getString("steps"));
	}
}
