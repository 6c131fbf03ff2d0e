/*
 * Serializable holder pairing a message text with the way it should be shown, each show type
 * carrying a numeric code.
 */
package kd.bos.entity.report;

import java.io.Serializable;

/**
 * 
 * 报表异常信息
 *
 */
public class ReportException implements Serializable {

    private ShowType showType;
    /**
     * 异常信息
     */
    private String content;

    public ReportException(ShowType showType, String content) {
        this.showType = showType;
        this.content = content;
    }

    /**
     * Leaves both fields null, so callers must not assume a show type or content exists.
     */
    public ReportException() {

    }

    public ShowType getShowType() {
        return showType;
    }

    public String getContent() {
        return content;
    }

    public enum ShowType {
        /**
         * Codes run 1 to 3 in declaration order, so the code is fixed per constant, independent of
         * ordinal.
         */
        SHOW_NOTIFICATION_MSG(1), // 显示通知消息
        SHOW_ERROR_MESSAGE(2), // 显示错误消息
        SHOW_MESSAGE(3); // 显示提示消息

        private int type;

        private ShowType(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }
}
