/*
 * Wraps a report's query result, held as a cached Algo data set, together with its column tree,
 * row count and summary values, and serves pages of rows from it. An optional second, filtered
 * result can be attached with setFilter2ndResult. While its id is set and ReportResultReadOption
 * allows reading it, getData, getRowCount, getResultId and getSummaryValueMap switch to it instead
 * of the base result. For tree reports, getData can return the children of one parent by scanning
 * rows for matching pid values. The cached data sets are released through setFilter2ndResult,
 * coverCacheResult and close, and most steps are recorded in trace spans.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 报表任务结果
 */
@SdkPublic
public class ReportTaskResult implements Serializable {

    private static final Log log = LogFactory.getLog(ReportTaskResult.class);

    private static final long serialVersionUID = 2456597746141314702L;

    private static final String SPAN_TYPE = "ReportList";
    /**
     * 结果集id
     */
    private String resultId;
    /**
     * 行数
     */
    private int rowCount;

    /**
     * 栏列信息
     */
    private List<AbstractReportColumn> reportColumns;

    /**
     * Cache id of the filtered result, set by setFilter2ndResult; while it is blank, the base
     * result is always used.
     */
    private String filter2ndResultId;

    /**
     * Row count and summary values that came with the filtered result; they replace rowCount and
     * summaryValueMap only while the filtered result is being read.
     */
    private int filter2ndRowCount;

    private Map<String, Object> filter2ndSummaryValueMap;

    /**
     * 标题(汇总)字段，多个汇总项集合
     */
    private List<String> summaryTitleFields = new ArrayList<>();

    /**
     * 汇总信息
     */
    private Map<String, Object> summaryValueMap;

    private static final String BOS_ENTITY_CORE = "bos-entity-core";

    public ReportTaskResult(final String resultId, final List<AbstractReportColumn> reportColumns) {
        try (EntityTraceSpan span =
            EntityTracer.create(SPAN_TYPE, "ReportTaskResult.<init>", EntityTraceHint.getHintDisLinkAPM())) {
            this.resultId = resultId;
            this.reportColumns = reportColumns;
            // The row count is read from the cache at once, so resultId must name a data set that
            // is still cached when the object is built. The count is fixed here and not read again
            // later.
            this.rowCount = getDataSet().getRowCount();

            span.addLocaleTag("resultId", resultId);
            span.addLocaleTag("rowCount", rowCount);
            span.addLocaleTag("reportColumns", reportColumns);
        }
    }

    public void addSummaryTitleField(String summaryTitleField) {
        this.summaryTitleFields.add(summaryTitleField);
    }

    public List<String> getSummaryTitleFields() {
        return summaryTitleFields;
    }

    public void setSummaryTitleFields(List<String> summaryTitleFields) {
        this.summaryTitleFields = summaryTitleFields;
    }

    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }

    /**
     * Flattens the column tree into leaf columns in depth-first order, so members of a group
     * appear where the group stood. Entries that are neither a column nor a group are dropped, and
     * a new list is built on each call.
     */
    public List<ReportColumn> getReportColumnList() {
        List<ReportColumn> cols = new ArrayList<>();
        setReportColumns(reportColumns, cols);
        return cols;
    }

    private void setReportColumns(List<AbstractReportColumn> acols, List<ReportColumn> cols) {
        for (AbstractReportColumn acol : acols) {
            if (acol instanceof ReportColumn) {
                cols.add((ReportColumn)acol);
            } else if (acol instanceof ReportColumnGroup) {
                setReportColumns(((ReportColumnGroup)acol).getChildren(), cols);
            }
        }
    }

    public Map<String, Object> getSummaryValueMap() {
        // Same test as isLoadFilter2ndResult, so summaries come from the same result as the rows
        // and counts.
        if (StringUtils.isNotBlank(filter2ndResultId) && ReportResultReadOption.isRead2ndFilterData()) {
            return this.filter2ndSummaryValueMap;
        }
        return summaryValueMap;
    }

    public void setSummaryValueMap(Map<String, Object> summaryValueMap) {
        this.summaryValueMap = summaryValueMap;
    }

    public ReportRowSet getData(final int start, final int limit) {
        return getData(start, limit, null);
    }

    public ReportRowSet getData(final int start, final int limit, final String parentId) {
        return getData(start, limit, parentId, null);
    }

    /**
     * The data set is chosen on each call by isLoadFilter2ndResult, so paging follows whichever
     * result is active at that moment.
     */
    public ReportRowSet getData(final int start, final int limit, final String parentId, final Integer currentSeq) {
        CachedDataSet dataSet = null;
        if (isLoadFilter2ndResult()) {
            dataSet = getFilter2ndDataSet();
        } else {
            dataSet = getDataSet();
        }
        return getData(start, limit, parentId, currentSeq, dataSet);
    }

    private ReportRowSet getData(final int start, final int limit, final String parentId, final Integer currentSeq,
        CachedDataSet dataSet) {
        RowMeta rowMeta = dataSet.getRowMeta();
        List<Row> rowData = null;
        // A limit of zero or less returns the row meta with null rows.
        if (limit > 0) {
            if (StringUtils.isBlank(parentId)) {
                rowData = dataSet.getList(start, limit);
            } else {
                List<Row> rows = getAllRowByParentId(start, limit, dataSet, parentId, currentSeq);
                // With currentSeq the scan began at that data set position, so the first limit
                // children are returned and start is not applied.
                if (currentSeq != null) {
                    return new ReportRowSet(rowMeta, rows.subList(0, Math.min(rows.size(), limit)));
                }
                // Without currentSeq the children were gathered from row 0 up to start + limit,
                // and the page is sliced from them. Example: with 25 children, start 20 and limit
                // 10 give children 20 to 24, while start 30 gives null rows.
                if (rows.size() < start) {
                    rowData = null;
                } else if (rows.size() > limit + start) {
                    rowData = rows.subList(start, limit + start);
                } else {
                    rowData = rows.subList(start, rows.size());
                }
            }
        }
        return new ReportRowSet(rowMeta, rowData);
    }

    private List<Row> getAllRowByParentId(final int start, final int limit, CachedDataSet dataSet, final String parentId,
        final Integer currentSeq) {
        // With currentSeq the scan starts at that data set row and needs only limit children.
        // Otherwise it starts at row 0 and needs start + limit children, so the caller can skip
        // the first start of them.
        int startIndex = 0;
        int realLimit = limit;
        if (currentSeq != null) {
            startIndex = currentSeq;
        } else {
            realLimit = start + limit;
        }
        int readCount = 1000;// 1000条读取一次
        if (limit > readCount) {
            readCount = limit;
        }
        List<Row> allRows = new ArrayList<>(limit);
        Set<String> allPIds = new HashSet<>(limit);
        // The loop is bounded by the scanned data set's row count and reads chunks of 1000 rows,
        // or limit rows when larger. A chunk is consumed whole, so allRows can exceed realLimit.
        while (allRows.size() < realLimit && startIndex < dataSet.getRowCount()) {
            List<Row> list = dataSet.getList(startIndex, readCount);
            for (Row row : list) {
                // Rows before the first child of parentId are skipped. After that, children are
                // kept and rows whose pid is an already seen rowid (descendants) are passed over.
                // The first row that is neither ends the scan, so the children and their
                // descendants must lie in one contiguous block.
                if (allRows.size() == 0 && !StringUtils.equals(parentId, row.getString("pid"))) {
                    continue;
                }
                if (StringUtils.equals(parentId, row.getString("pid"))) {
                    allRows.add(row);
                } else if (!allPIds.contains(row.getString("pid"))) {
                    return allRows;
                }
                // The rowid of every row past the first child is recorded, child or descendant
                // alike, so rows at deeper levels are also recognised as part of the subtree.
                allPIds.add(row.getString("rowid"));
            }
            startIndex += readCount;
        }
        return allRows;
    }

    public int getRowCount() {
        // 结果表行数
        if (isLoadFilter2ndResult()) {
            return filter2ndRowCount;
        }
        return rowCount;
    }

    public int getTotalCount() {
        return getRowCount();
    }

    public String getResultId() {
        if (isLoadFilter2ndResult()) {
            return filter2ndResultId;
        }
        return resultId;
    }

    /**
     * 获取结果集
     */
    private CachedDataSet getDataSet() {
        try (EntityTraceSpan span =
            EntityTracer.create(SPAN_TYPE, "ReportTaskResult.getDataSet", EntityTraceHint.getHintDisLinkAPM())) {
            span.addTag("resultId", resultId);
            return Algo.getCacheDataSet(this.resultId);
        }
    }

    /**
     * 是否加载过滤后的数据
     */
    protected boolean isLoadFilter2ndResult() {
        // Both a filtered result id and the read option are required; otherwise the base result is
        // used.
        return StringUtils.isNotBlank(filter2ndResultId) && ReportResultReadOption.isRead2ndFilterData();
    }

    public String getFilter2ndResultId() {
        return filter2ndResultId;
    }

    /**
     * Returns the base result id whether or not a filtered result is active.
     */
    public String getBeforeFilterResultId() {
        return resultId;
    }

    /**
     * 获取过滤后的结果集
     */
    private CachedDataSet getFilter2ndDataSet() {
        // Any AlgoException becomes a KDBizException. When the message shows the cached data set
        // was not found or timed out, the user sees a localized timeout text instead; otherwise
        // the original message is kept.
        try {
            try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.getFilter2ndDataSet",
                EntityTraceHint.getHintDisLinkAPM())) {
                span.addTag("filter2ndResultId", filter2ndResultId);
                return Algo.getCacheDataSet(this.filter2ndResultId);
            }
        } catch (AlgoException e) {
            String message = e.getMessage();
            log.error("报表二次查询/过滤报错", e);
            if (message.startsWith("Cache dataset not found or timed out: ")) {
                message = ResManager.loadKDString("界面访问超时，请重新查询或刷新。", "ReportTaskResult_0", BOS_ENTITY_CORE);
            }
            throw new KDBizException(message);
        }
    }

    public void setFilter2ndResult(final String dataSetCacheId, final int rowCount,
        final Map<String, Object> summaryValueMap) {
        try (EntityTraceSpan span =
            EntityTracer.create(SPAN_TYPE, "ReportTaskResult.setFilter2ndResult", EntityTraceHint.getHintDisLinkAPM())) {

            span.addLocaleTag("dataSetCacheId", dataSetCacheId);
            span.addLocaleTag("rowCount", rowCount);
            span.addLocaleTag("summaryValueMap", summaryValueMap);

            // The previous filtered data set is released before its id is replaced, so repeated
            // filtering does not leave earlier results in the cache.
            if (StringUtils.isNotBlank(filter2ndResultId)) {
                Algo.removeCacheDataSet(filter2ndResultId);
                span.addLocaleTag("release.old.filter2ndResultId", filter2ndResultId);
            }
            this.filter2ndResultId = dataSetCacheId;
            this.filter2ndRowCount = rowCount;
            this.filter2ndSummaryValueMap = summaryValueMap;
        }
    }

    /**
     * 把新的缓存结果覆盖旧的
     * 
     * @param oldCacheResult
     */
    public void coverCacheResult(ReportTaskResult oldCacheResult) {
        try (EntityTraceSpan span =
            EntityTracer.create(SPAN_TYPE, "ReportTaskResult.coverCacheResult", EntityTraceHint.getHintDisLinkAPM())) {
            // Only ids that differ from this instance's are released, so a data set shared by the
            // old and new result stays cached. No fields are copied; the old result's ids are only
            // freed.
            if (StringUtils.isNotBlank(oldCacheResult.resultId)
                && !StringUtils.equals(oldCacheResult.resultId, this.resultId)) {
                Algo.removeCacheDataSet(oldCacheResult.resultId);
                span.addLocaleTag("release.old.resultId", oldCacheResult.resultId);
            }
            if (StringUtils.isNotBlank(oldCacheResult.filter2ndResultId)
                && !StringUtils.equals(oldCacheResult.filter2ndResultId, this.filter2ndResultId)) {
                Algo.removeCacheDataSet(oldCacheResult.filter2ndResultId);
                span.addLocaleTag("release.old.filter2ndResultId", oldCacheResult.filter2ndResultId);
            }

            span.addLocaleTag("cover.new.resultId", this.resultId);
            span.addLocaleTag("cover.new.filter2ndResultId", this.filter2ndResultId);
        }

    }

    /**
     * 关闭结果集，释放内存
     */
    public void close() {
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE, "ReportTaskResult.close", EntityTraceHint.getHintDisLinkAPM())) {
            span.addLocaleTag("resultId", resultId);
            span.addLocaleTag("filter2ndResultId", filter2ndResultId);

            // Both cached data sets are released, and blank ids are skipped.
            if (StringUtils.isNotBlank(filter2ndResultId)) {
                Algo.removeCacheDataSet(filter2ndResultId);
            }
            if (StringUtils.isNotBlank(resultId)) {
                Algo.removeCacheDataSet(resultId);
            }
        }
    }

}
