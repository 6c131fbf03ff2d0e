/*
 * Collects import errors per row number, alongside counters for processed and failed records and
 * the source and error file paths, and renders them as row-ordered text. Every log overload
 * funnels into logAll with a List, which applies three caps in turn: a total character budget, a
 * maximum count of rows, and a per-row character budget, and it keeps at most 50 entries per call.
 * Hitting either of the first two caps records a single notice, and later messages are dropped.
 * Counting and logging methods return this so calls can be chained.
 */
package kd.bos.entity.plugin;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class ImportLogger implements Serializable {
    private static final long serialVersionUID = -3725263491218497131L;
    /**
     * Instance field despite its constant-style name, changeable through setLimitForErrorMessage;
     * it caps how many distinct rows logCache holds.
     */
    private int LIMIT_FOR_ERROR_MESSAGE = 5000;// 堆栈错误信息上限
    private static final int LIMIT_FIELD_NUM = 50;// 单条记录最多显示字段数
    private static final long LIMIT_CHAR_SIZE = 5000000L;// 错误信息内部拼接字符长度上限
    private static final long LIMIT_CHAR_ROW_SIZE = 32767L;// 单行错误信息最大长度
    private int rowIndex;
    private int lastRowIndex;
    private int totalRow;
    /**
     * Raised by one on each tick; failed moves separately through fail.
     */
    private int total;
    private int failed;
    private List<int[]> delRows = new ArrayList<>(0);// 待删除的行号:[] {#行号(, ...)#} - [] {从#行号 - ...
                                                     // - 到#行号}
    private String srcFile;
    private String errFile;
    private Map<Integer, List<ImportLog>> logCache = new HashMap(10000);
    /**
     * Set once the row cap is hit, so the truncation notice is recorded only once.
     */
    private boolean rowLimitFlag = false; // 行数是否超限标识
    /**
     * Running total of msg lengths over all kept logs, compared with LIMIT_CHAR_SIZE; src text is
     * not counted.
     */
    private long charSize; // 记录字符个数
    private boolean charSizeLimitFlag = false; // 是否上报字符个数超大标记位
    /**
     * Keys are added lazily by logAll, and each value only grows.
     */
    private Map<Integer, Long> charSizeByRow = new HashMap(8);// 行号-拼接字符大小,用于判断单行数量

    public Map<Integer, List<ImportLog>> getLogCache() {
        return this.logCache;
    }

    public void setLogCache(Map<Integer, List<ImportLog>> logCache) {
        this.logCache = logCache;
    }

    public ImportLogger() {
    }

    public ImportLogger(String url) {
        this.srcFile = url;
    }

    public ImportLogger tick() {
        setTotal(getTotal() + 1);
        return this;
    }

    public ImportLogger fail() {
        setFailed(getFailed() + 1);
        return this;
    }

    public ImportLogger fail(int n) {
        setFailed(getFailed() + n);
        return this;
    }

    public ImportLogger log(Integer row, String msg) {
        log(row, null, msg);
        return this;
    }

    /**
     * The stack trace text becomes the message, so one exception can use up much of the character
     * budget.
     */
    public ImportLogger log(Integer row, Throwable e) {
        log(row, null, formatException(e));
        return this;
    }

    public ImportLogger log(Integer row, String src, String msg) {
        logAll(row, new ImportLog[]{new ImportLog(src, msg)});
        return this;
    }

    /**
     * Each string becomes a log without src; a null or empty array records nothing.
     */
    public ImportLogger logAll(Integer row, String... msg) {
        if ((msg != null) && (msg.length > 0)) {
            ImportLog[] logs = new ImportLog[msg.length];
            for (int i = 0; i < msg.length; i++) {
                logs[i] = new ImportLog(msg[i]);
            }
            logAll(row, logs);
        }

        return this;
    }

    public ImportLogger logAll(Integer row, ImportLog... msg) {
        if ((msg != null) && (msg.length > 0)) {
            List<ImportLog> importLogs = Arrays.stream(msg).collect(Collectors.toList());

            logAll(row, importLogs);
        }

        return this;
    }

    public ImportLogger logAll(Integer row, List<ImportLog> msg) {
        // The global budget is checked first: once msg lengths reach 5,000,000 every call is
        // dropped, and the first such call replaces that row's list with the notice, discarding
        // its earlier logs.
        if (this.charSize >= LIMIT_CHAR_SIZE) {
            if (!this.charSizeLimitFlag) {
                this.charSizeLimitFlag = true;
                List<ImportLog> importLogs = new ArrayList<>();
                ImportLog importLog = new ImportLog(ResManager.loadKDString("由于错误信息过大，已停止加载，请联系管理员查看数据库或monitor。", "ImportLogger_1",
                        "bos-entity-core", new Object[0]));

                importLogs.add(importLog);
                this.logCache.put(row, importLogs);
            }
            return this;
        }
        List<ImportLog> logs = this.logCache.get(row);
        // A row not yet cached is dropped once the cache holds the limit; the notice is stored
        // under that new row, so the cache ends up with one row more than the limit.
        if ((logs == null) && (this.logCache.size() >= this.LIMIT_FOR_ERROR_MESSAGE)) {
            if (!this.rowLimitFlag) {
                this.rowLimitFlag = true;
                List<ImportLog> importLogs = new ArrayList<>();

                ImportLog importLog = new ImportLog(
                        ResManager.loadKDString("当前堆栈错误提示信息超长，已做截断处理，如需查询详细信息，请联系管理员协助查看monitor。", "ImportLogger_2",
                                "bos-entity-core", new Object[0]));

                importLogs.add(importLog);
                this.logCache.put(row, importLogs);
            }
            return this;
        }
        // At most 50 entries from one call are kept; several calls can still give a row more than
        // 50.
        List<ImportLog> importLogs = msg.stream().limit(LIMIT_FIELD_NUM).collect(Collectors.toList());
        if ((logs == null) && (this.logCache.size() < this.LIMIT_FOR_ERROR_MESSAGE)) {
            logs = new ArrayList<>(importLogs.size() + 1);
            this.logCache.put(row, logs);
        }
        // The per-row check runs before adding, so a row can pass 32767 by one call: at 30000
        // chars, a 5000-char call is still kept (35000), and only later calls are dropped.
        if (this.charSizeByRow.computeIfAbsent(row, i -> Long.valueOf(0L)) > LIMIT_CHAR_ROW_SIZE) {
            return this;
        }
        if (logs != null) {
            logs.addAll(importLogs);
        }
        long sum = importLogs.stream().mapToLong(importLog -> importLog.msg.length()).sum();

        // The row total and the global total grow by the same sum, so later calls see both new
        // figures.
        this.charSizeByRow.put(row, Long.valueOf(this.charSizeByRow.get(row).longValue() + sum));
        this.charSize += sum;
        return this;
    }

    public String getErrFile() {
        return this.errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public String getSrcFile() {
        return this.srcFile;
    }

    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public List<int[]> getDelRows() {
        return this.delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public int getTotal() {
        return this.total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return this.failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getTotalRow() {
        return this.totalRow;
    }

    public void setTotalRow(int totalRow) {
        this.totalRow = totalRow;
    }

    /**
     * Adds completeRows to the running total rather than replacing it.
     */
    public void signTotalRow(int completeRows) {
        setTotalRow(getTotalRow() + completeRows);
    }

    public void setLimitForErrorMessage(int limitForErrorMessage) {
        this.LIMIT_FOR_ERROR_MESSAGE = limitForErrorMessage;
    }

    /**
     * Rows print in ascending order; a non-negative row gets a localized label with a 1-based
     * number, so row 4 prints as row 5, while negative rows print without a label.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(20000);
        boolean isFirst = true;
        List<Integer> rowIndexes = new ArrayList(this.logCache.keySet());

        rowIndexes.sort(Comparator.naturalOrder());
        // Every cached row after the first adds a line break, even one with an empty list, so
        // empty lists leave blank lines.
        for (Integer i : rowIndexes) {
            if (!isFirst) {
                sb.append("\r\n");
            } else {
                isFirst = false;
            }
            List<ImportLog> logs = this.logCache.get(i);
            if ((logs != null) && (!logs.isEmpty())) {
                if (i.intValue() >= 0) {
                    sb.append(String.format(
                            ResManager.loadKDString("第%1$s行", "ImportLogger_0", "bos-entity-core", new Object[0]),
                            new Object[]{Integer.valueOf(i.intValue() + 1)})).append(" ");
                }
                int logsCount = 0;
                for (ImportLog log : logs) {
                    // The first log follows the label on the same line; each later one starts a
                    // new line indented by a tab.
                    sb.append(logsCount++ == 0 ? "" : "\r\n\t").append(log.toString());
                }
            }
        }

        // The text always ends with a line break, even when no rows were logged.
        return sb.append("\r\n").toString();
    }

    public int getRowIndex() {
        return this.rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getLastRowIndex() {
        return this.lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    /**
     * One message with an optional source; toString prints src - msg, or only msg when src is
     * blank.
     */
    public static class ImportLog implements Serializable {
        private static final long serialVersionUID = -7388967998268723393L;
        public String src;
        public String msg;

        public ImportLog() {
        }

        public ImportLog(Throwable throwable) {
            this.msg = ImportLogger.formatException(throwable);
        }

        public ImportLog(String msg) {
            this.msg = msg;
        }

        public ImportLog(String src, String msg) {
            this.src = src;
            this.msg = msg;
        }

        public String toString() {
            return StringUtils.isBlank(this.src) ? this.msg : this.src + " - " + this.msg;
        }
    }

    /**
     * Prints the stack trace into an in-memory writer and returns its text; both writers are
     * closed in finally blocks, any close failure is attached as suppressed to an earlier error,
     * and an IOException on closing is rethrown wrapped in RuntimeException.
     */
    public static String formatException(Throwable throwable) {
        try {
            StringWriter stringWriter = new StringWriter();

            Throwable outerError = null;
            try {
                PrintWriter writer = new PrintWriter(stringWriter);

                Throwable innerError = null;
                try {
                    throwable.printStackTrace(writer);
                    return stringWriter.getBuffer().toString();
                } catch (Throwable caught) {
                    innerError = caught;
                    throw caught;
                } finally {
                    if (writer != null) {
                        if (innerError != null) {
                            try {
                                writer.close();
                            } catch (Throwable closeError) {
                                innerError.addSuppressed(closeError);
                            }
                        } else {
                            writer.close();
                        }
                    }
                }
            } catch (Throwable caught) {
                outerError = caught;
                throw caught;
            } finally {
                if (stringWriter != null) {
                    if (outerError != null) {
                        try {
                            stringWriter.close();
                        } catch (Throwable closeError) {
                            outerError.addSuppressed(closeError);
                        }
                    } else {
                        stringWriter.close();
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
