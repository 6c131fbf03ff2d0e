/*
 * Declares the data hooks of a report list plugin, each with a default so implementers override
 * only what they use: every default returns null except getColumns, which hands back the given
 * list unchanged.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IReportListDataPlugin {
	
	// 分批查询取数，非必填
	default DataSet queryBatchBy(ReportQueryParam queryParam) {
		return null;
	}
	
	// 主查询取数
	default DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
		return null;
	}

	// 获取报表列
	default List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable{
	    return columns;
	}

	// 导出
	default DataSet export(ReportQueryParam queryParam, Object selectedObj) {
		return null;
	}
	
	// 导出分Sheet
	default List<ReportExportDataResult> exportWithSheet(ReportQueryParam queryParam, Object selectedObj) {
		return null;
	}
	

}
