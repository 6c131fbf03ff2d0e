/*
 * Declares storage for a report page's query state: query and task parameters, task results, tree
 * model, progress, download link, errors, the large-data flag and result limits. Most entries are
 * keyed by page id alone, task parameters and results also take a task id, and clear also takes a
 * session id.
 */
package kd.bos.entity.report;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IReportCache {
    
    public void setReportTaskParam(String taskId, String pageId, ReportTaskParam taskParam);
    
    public ReportTaskParam getReportTaskParam(String taskId, String pageId);
    
    public void setReportQueryParam(String pageId, ReportQueryParam queryParam);
    
    public ReportQueryParam getReportQueryParam(String pageId);

    /**
     * Takes a task parameter object and a key rather than a page id.
     */
    public Object getOtherQueryParam(ReportTaskParam taskParam, String key);
    
    public void setReportTaskResult(String taskId, String pageId, ReportTaskResult taskResult);
    
    public ReportTaskResult getReportTaskResult(String taskId, String pageId);

    public void setReportTreeModel(String pageId, TreeModel treeModel);
    
    public TreeModel getReportTreeModel(String pageId);

    public void setProgress(String pageId,int progress);
    
    public int getProgress(String pageId);
    
    public void setProgressType(String pageId,String progressType);
    
    public String getProgressType(String pageId);

    public void setDownloadUrl(String pageId,String downloadUrl);
    
    public String getDownloadUrl(String pageId);
	
    public void clear(String sessionId, String pageId);
    
    public void clearReportQueryParam(String pageId);

    public void setException(String pageId, final ReportException exception);
    
    public ReportException getException(String pageId);

    /**
     * 请改用setException(String pageId, final ReportException exception)
     */
    @Deprecated
    public void setExceptionMsg(String pageId,String msg);
    
    public String getExcptionMsg(String pageId);
    
    public void clearExceptionMsg(String pageId);
    
    public boolean isLargeData(String pageId);
    
    public void setLargeData(String pageId,boolean isLargeData);

    /**
     * Takes the page id before the task id, the reverse of the task parameter and result methods,
     * so callers must keep the argument order straight.
     */
    public void setReportResultLimit(String pageId, String taskId, ReportResultLimit limit);

    public ReportResultLimit getReportResultLimit(String pageId, String taskId);

}
