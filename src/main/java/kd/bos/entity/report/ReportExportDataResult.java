/*
 * Pairs a sheet name with the DataSet whose rows are exported under it, set through the
 * constructor and replaceable through setters.
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

/**
 * 报表导出数据结果类
 *
 */
public class ReportExportDataResult {

    private String sheetName;

    private DataSet dataSet;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * No default constructor exists, so creation always supplies both values.
     */
    public ReportExportDataResult(String sheetName, DataSet dataSet) {
        this.sheetName = sheetName;
        this.dataSet = dataSet;
    }
}
