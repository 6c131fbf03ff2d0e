package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "报表-查询取数插件")
public abstract class AbstractReportListDataPlugin implements IReportListDataPlugin {
	
	private IProgressRecorder progerssRecorder;
	
	private ReportQueryParam queryParam;
	
	private Object selectedObj;

	/**
	 * 非必填
	 */
	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		return null;
	}
	
	/**
	 * 获取报表数据
	 */
	@Override
	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
	
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable{
		// Returning the given list unchanged keeps the report columns exactly as supplied.
		return columns;
	}
	
	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public Object getSelectedObj() {
		return selectedObj;
	}

	/**
	 * Forwards the percentage to the progress recorder held by this plugin; a plugin run with no
	 * recorder, as DataSource runs it, reports none.
	 */
	public void setProgress(int percent) {
		if (progerssRecorder != null) {
			progerssRecorder.setProgress(percent);
		}
	}
	
	/**
	 * 导出数据
	 */
	@Override
	public DataSet export(ReportQueryParam queryParam, Object selectedObj) {
		return null;
	}
	
	/**
	 * 导出分Sheet数据
	 */
	@Override
	public List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
		return null;
	}
	
}
