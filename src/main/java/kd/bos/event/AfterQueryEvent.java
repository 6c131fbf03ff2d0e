/*
 * Carries a report query's parameters together with the DataSet it produced, and both stay
 * replaceable through setters after construction.
 */
package kd.bos.event;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.sdk.annotation.SdkPublic;

/**
 * 查询后事件参数
 *
 */
@SdkPublic
public class AfterQueryEvent {
    private ReportQueryParam reportQueryParam;
    private DataSet dataSet;

    public ReportQueryParam getReportQueryParam() {
        return reportQueryParam;
    }

    public void setReportQueryParam(ReportQueryParam reportQueryParam) {
        this.reportQueryParam = reportQueryParam;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Stores both references exactly as given, with no null check.
     */
    public AfterQueryEvent(ReportQueryParam reportQueryParam, DataSet dataSet) {
        this.reportQueryParam = reportQueryParam;
        this.dataSet = dataSet;
    }
}
