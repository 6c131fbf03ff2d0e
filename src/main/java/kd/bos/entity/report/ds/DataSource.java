package kd.bos.entity.report.ds;

import org.apache.commons.lang3.reflect.FieldUtils;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The data source of one report query: the report's data plugin, named by the task's data source
 * setting, run with the query parameters and the selected object.
 */
public class DataSource {

	private final String reportName;

	private final ReportQueryParam queryParam;

	private final Object selectedObj;

	private final String pluginClassName;

	DataSource(String reportName, ReportQueryParam queryParam, Object selectedObj, String pluginClassName) {
		this.reportName = reportName;
		this.queryParam = queryParam;
		this.selectedObj = selectedObj;
		this.pluginClassName = pluginClassName;
	}

	/**
	 * Creates the data plugin, gives it the query parameters and selected object that its
	 * getQueryParam and getSelectedObj read, and returns what its query answers.
	 */
	public DataSet getDataSet() {
		IReportListDataPlugin plugin = TypesContainer.createInstance(pluginClassName);
		try {
			if (plugin instanceof AbstractReportListDataPlugin) {
				// The fields are written by name with forced access. Renaming them in
				// AbstractReportListDataPlugin breaks this at run time, not at compile time.
				FieldUtils.writeField(plugin, "queryParam", queryParam, true);
				FieldUtils.writeField(plugin, "selectedObj", selectedObj, true);
			}
			// Both values are also passed to query, for plugins not derived from
			// AbstractReportListDataPlugin.
			return plugin.query(queryParam, selectedObj);
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unwrapped. Only checked exceptions, such as
			// IllegalAccessException from writeField, and errors are wrapped.
			throw e;
		} catch (Throwable e) {
			// For report "r1", a cause message "x" becomes "r1: x".
			throw new KDException(e, BosErrorCode.systemError, reportName + ": " + e.getMessage());
		}
	}
}
