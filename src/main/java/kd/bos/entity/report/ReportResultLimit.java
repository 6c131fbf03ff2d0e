/*
 * Holds a row limit for report results and remembers whether any row count checked against it went
 * over.
 */
package kd.bos.entity.report;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 报表执行结果的限制
 * 
 */
@SdkPublic
public class ReportResultLimit implements Serializable {

    private static final long serialVersionUID = -7574206391861779804L;

    private int limitCount;

    /**
     * Sticky flag: once a check sets it, later counts within the limit never clear it.
     */
    private boolean exceedLimitCount = false;


    public ReportResultLimit() {

    }

    public ReportResultLimit(int limitCount) {
        this.limitCount = limitCount;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public boolean isExceedLimitCount(int rowCount) {
        if (limitCount == 0) {// 等于0,不限制
            return false;
        }
        // Example: limit 100 with rowCount 101 sets the flag and returns true, while rowCount 100
        // returns false.
        if (rowCount > limitCount) {
            exceedLimitCount = true;
            return true;
        }
        return false;
    }

    public boolean isExceedLimitCount() {
        return this.exceedLimitCount;
    }

}
