package kd.bos.entity.report.ds;

import kd.bos.entity.report.ReportQueryParam;

/**
 * Builds the data source of a report query.
 */
public final class DataSourceFactory {

	private DataSourceFactory() {
	}

	/**
	 * dataSource names the class of the report's data plugin.
	 */
	public static DataSource createDataSource(String reportName, ReportQueryParam queryParam, Object selectedObj, String dataSource) {
		// Only stores the arguments; the plugin is created when getDataSet runs.
		return new DataSource(reportName, queryParam, selectedObj, dataSource);
	}
}
