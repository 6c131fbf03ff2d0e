/*
 * Extends batch loading of report data to tree reports by tracking how many root rows each loaded
 * batch holds. A blank parentId falls back to the flat behaviour of the base class. For parentId
 * "0", handled as the root level, the batch choice, the start offset and whether enough is loaded
 * are worked out from cumulative root counts in ascending batch order. For any other parent,
 * enoughLoaded reports the page as loaded and parseBatchIndex returns 0. addBatchData records each
 * batch's root count, and close clears those counts.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;

public class ReportTreeByBatchTaskResult extends ReportByBatchTaskResult {

    private static final String SPAN_TYPE = "ReportTreeByBatchTaskResult";

    @Override
    public ReportTreeBatchLoadInfo getBatchLoadInfo() {
        return (ReportTreeBatchLoadInfo)super.getBatchLoadInfo();
    }

    public ReportTreeByBatchTaskResult(final String pageId, final String firstBatchDataSetCacheId,
        final List<AbstractReportColumn> reportColumns, final ReportBatchQueryInfo batchQueryInfo,
        ReportTreeBatchLoadInfo batchInfo) {
        super(pageId, firstBatchDataSetCacheId, reportColumns, batchQueryInfo, batchInfo);
    }

    @Override
    public Tuple<Integer, Boolean> addBatchData(final int start, final int limit, final int batchIndex,
        final String parentId, final Integer currentSeq, final ReportBatchQueryResult result) {
        try (EntityTraceSpan span =
            EntityTracer.create(SPAN_TYPE, "addBatchData", EntityTraceHint.getHintDisLinkAPM())) {
            span.addLocaleTag("rootCounts", result.getRootCounts());
            // The batch's root count is stored under its batch index before the base class adds
            // the batch.
            this.getBatchLoadInfo().getBatchIndex2RootRowCount().put(batchIndex, result.getRootCounts());
            return super.addBatchData(start, limit, batchIndex, parentId, currentSeq, result);
        }
    }

    @Override
    protected Tuple<Boolean, List<Integer>> enoughLoaded(final int start, final int limit, final String parentId,
        final Integer currentSeq) {

        ArrayList<Integer> batchIndexs = new ArrayList<>(10);
        // A blank parentId means flat paging, which the base class handles entirely.
        if (StringUtils.isBlank(parentId)) {
            return super.enoughLoaded(start, limit, parentId, currentSeq);
        }
        // 非根结点
        if (!StringUtils.equals(parentId, "0")) {
            // True with an empty list means nothing has to be loaded for the children of a
            // non-root parent.
            return new Tuple(true, batchIndexs);
        }
        // 计算应该在哪个批索引
        int batchIndex = parseBatchIndex(start, limit, parentId, currentSeq);
        if (batchIndex < 0) {// 没计算出来，需要加载
            batchIndexs.add(-1);
            return new Tuple(false, batchIndexs);
        }

        // Root counts are summed in ascending batch order. Each batch whose running total reaches
        // start may hold part of the page, and the page is covered once the total reaches start +
        // limit. Example: counts {0: 30, 1: 30, 2: 30} with start 40 and limit 30 collect batches
        // 1 and 2, and the page is enough at a total of 90.
        int rowCount = 0;
        boolean enough = false;
        for (Map.Entry<Integer, Integer> entry : getBatchLoadInfo().getBatchIndex2RootRowCount().entrySet()) {
            Integer k = entry.getKey();
            rowCount += entry.getValue();
            if (rowCount >= start) {
                batchIndexs.add(k);
            }
            if (rowCount >= start + limit) {
                enough = true;
                break;
            }
        }

        // Too few roots: a counted batch from start on that lacks its data set (and is not known to
        // be empty) is loaded again; when none does, -1 tells the caller to load the next batch.
        if (!enough || batchIndexs.size() == 0) {// 根结点不够
            batchIndexs.removeIf(index -> getBatchLoadInfo().getBatchIndex2CachedDataSetIds().containsKey(index)
                || getBatchLoadInfo().getNoDataBatchIndexs().contains(index));
            if (batchIndexs.isEmpty()) {
                batchIndexs.add(-1);
            }
            return new Tuple(false, batchIndexs);

        } else {// 根节点够可能的批次里都加载过，才算加载过
            // Enough root rows exist, but the page counts as loaded only once each of those
            // batches has a cached data set or is known to have no data.
            ArrayList<Integer> needLoadBatchIndexs = new ArrayList<>(10);
            for (Integer index : batchIndexs) {
                if (!getBatchLoadInfo().getBatchIndex2CachedDataSetIds().containsKey(index)
                    && !getBatchLoadInfo().getNoDataBatchIndexs().contains(index)) {
                    needLoadBatchIndexs.add(index);
                }
            }
            if (needLoadBatchIndexs.size() > 0) {
                return new Tuple(false, needLoadBatchIndexs);
            } else {
                // Every candidate batch is present, so the full list is returned as the batches to
                // read from.
                return new Tuple(true, batchIndexs);
            }
        }

    }

    @Override
    protected int parseBatchIndex(final int start, final int limit, final String parentId, final Integer currentSeq) {
        if (StringUtils.isBlank(parentId)) {
            return super.parseBatchIndex(start, limit, parentId, currentSeq);
        }
        // With currentSeq the position is known directly, so the base class maps it to a batch as
        // it does for flat paging.
        if (currentSeq != null) {
            return super.parseBatchIndex(currentSeq, limit, parentId, currentSeq);
        }
        if (!StringUtils.equals(parentId, "0")) {
            return 0;
        }
        // For roots, returns the first batch whose running root total reaches start, or -1 when
        // the recorded batches hold too few roots. Example: counts {0: 30, 1: 30} with start 40
        // give batch 1.
        int rowCount = 0;
        for (Map.Entry<Integer, Integer> entry : getBatchLoadInfo().getBatchIndex2RootRowCount().entrySet()) {
            Integer batchIndex = entry.getKey();
            rowCount += entry.getValue();
            if (rowCount >= start) {
                return batchIndex;
            }
        }
        return -1;
    }

    @Override
    protected int parseStartIndex(final int start, final int limit, final String parentId, final Integer currentSeq) {
        if (StringUtils.isBlank(parentId)) {
            return super.parseStartIndex(start, limit, null, null);
        }
        if (currentSeq != null) {
            return super.parseStartIndex(currentSeq, limit, null, null);
        }
        if (!StringUtils.equals(parentId, "0")) {
            return start;
        }

        // Converts start into an offset among the roots of the chosen batch by subtracting the
        // roots of earlier batches. Example: with counts {0: 30, 1: 30} and start 40, the total
        // first reaches 40 at batch 1 with 60, and 40 - 30 gives offset 10.
        int rowCount = 0;
        for (Map.Entry<Integer, Integer> entry : getBatchLoadInfo().getBatchIndex2RootRowCount().entrySet()) {
            Integer count = entry.getValue();
            rowCount += count;
            if (rowCount >= start) {
                return(start - (rowCount - count));
            }
        }
        return -1;
    }

    @Override
    protected List<Row> getAllRowByParentId(int startIndexOfThisBatch, final int limit,
        final CachedDataSet cachedDataSet, final String parentId, final Integer currentSeq) {
        // A blank parentId takes a plain slice of this batch's data set.
        if (StringUtils.isBlank(parentId)) {
            return cachedDataSet.getList(startIndexOfThisBatch, limit);
        } else {
            int startIndex = startIndexOfThisBatch;
            int realLimit = limit;
            // Without currentSeq the scan starts at row 0 of the batch and collects offset + limit
            // children, so the offset can be skipped. With currentSeq it starts at that row and
            // collects limit children.
            if (currentSeq == null) {
                startIndex = 0;
                realLimit = startIndexOfThisBatch + limit;
            }
            List<Row> allRows = getRowByParentId(startIndex, limit, realLimit, parentId, cachedDataSet);
            // With currentSeq the rows already begin at the wanted position, so no offset is
            // skipped.
            if (currentSeq != null) {
                startIndexOfThisBatch = 0;
            }
            // Example: offset 10, limit 20 and 25 children found give children 10 to 24; fewer
            // than 10 found give an empty list.
            if (allRows.size() < startIndexOfThisBatch) {
                return Collections.emptyList();
            } else if (allRows.size() > realLimit) {
                return allRows.subList(startIndexOfThisBatch, realLimit);
            } else {
                return allRows.subList(startIndexOfThisBatch, allRows.size());
            }
        }
    }

    private List<Row> getRowByParentId(int startIndex, final int limit, final int realLimit, final String parentId,
        final CachedDataSet cachedDataSet) {
        // Reads in chunks of 1000 rows, or limit rows when that is larger. A chunk is used whole,
        // so more than realLimit rows can be collected.
        int readCount = 1000;// 1000条读取一次
        if (limit > readCount) {
            readCount = limit;
        }
        List<Row> allRows = new ArrayList<>(realLimit);
        Set<String> allPIds = new HashSet<>(realLimit);
        final int rowCount = cachedDataSet.getRowCount();
        while (allRows.size() < realLimit && startIndex < rowCount) {
            List<Row> list = cachedDataSet.getList(startIndex, readCount);
            for (Row row : list) {
                // Same contiguous-block scan as the base report result: skip to the first child of
                // parentId, keep children, pass over descendants, and stop at the first row
                // outside the subtree.
                if (allRows.size() == 0 && !StringUtils.equals(parentId, row.getString("pid"))) {
                    continue;
                }
                if (StringUtils.equals(parentId, row.getString("pid"))) {
                    allRows.add(row);
                } else if (!allPIds.contains(row.getString("pid"))) {
                    return allRows;
                }

                if (row.getBoolean("isgroupnode")) {// 只有组结点才有子点
                    allPIds.add(row.getString("rowid"));
                }
            }
            startIndex += readCount;
        }
        return allRows;
    }

    @Override
    public void close() {
        // Root counts are cleared after the data sets are released, so later lookups find no
        // counts for released batches.
        super.close();
        // 清空各批次的根节点行数
        getBatchLoadInfo().getBatchIndex2RootRowCount().clear();
    }

    @Override
    protected boolean isAddNextBatch(final String parentId, final int currentCount, final int limit,
        final int currBatchIndex) {
        if (StringUtils.isBlank(parentId)) {
            return super.isAddNextBatch(parentId, currentCount, limit, currBatchIndex);
        } else {
            // Another batch is requested only when one exists after the current one. For roots
            // that happens while fewer than limit rows have been gathered, and for other parents
            // only when the current batch yielded none.
            if (currBatchIndex + 1 < batchQueryInfo.getBatchCount()) {
                if (StringUtils.equals(parentId, "0") && currentCount < limit) {// 根节点
                    return true;
                }
                if (!StringUtils.equals(parentId, "0") && currentCount == 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

}
