/*
 * Batch load info for tree reports, adding a sorted, concurrent map from each batch index to that
 * batch's root row count.
 */
package kd.bos.entity.report;

import java.util.concurrent.ConcurrentSkipListMap;

public class ReportTreeBatchLoadInfo extends ReportBatchLoadInfo {

    private static final long serialVersionUID = -4714505235895029409L;

    private ConcurrentSkipListMap<Integer, Integer> batchIndex2RootRowCount = new ConcurrentSkipListMap<>();

    public ConcurrentSkipListMap<Integer, Integer> getBatchIndex2RootRowCount() {
        return batchIndex2RootRowCount;
    }

}
