/*
 * Serializable bundle describing one report task: the report and filter entity, plugin class and
 * extension plugins, data source names, columns, extra value, flags, and the task id and type.
 * Callers fill it through setters; getDataSource with arguments turns the stored data source name
 * into a DataSource through the factory.
 */
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.ds.DataSource;
import kd.bos.entity.report.ds.DataSourceFactory;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ReportTaskParam implements Serializable {

    private static final long serialVersionUID = -8843804660266054371L;

    private String reportName;

    private String filterEntityId;

    /**
     * Transient, so it is not written during serialization and is null after deserialization until
     * set again.
     */
    private transient ReportQueryParam queryParam;

    private String pluginClassName;

    /**
     * Plugin descriptors, not instances; each carries the type code and class name used to build
     * the plugin.
     */
    private List<Plugin> pluginExtplugins;

    /**
     * Name passed to DataSourceFactory together with the report name when building the data
     * source.
     */
    private String dataSource;

    private String queryDataSource;

    private List<AbstractReportColumn> columns;

    /**
     * Held as Object, so under Java serialization a value that is not Serializable makes
     * serializing the whole task fail.
     */
    private Object otherParam;

    /**
     * Read and written through isReportTree and setReportTree; false unless set.
     */
    private boolean isReportTree_i = false;
    
    private boolean asyncTotal = false;

    /**
     * 任务唯一id
     */
	private String taskId;

    /**
     * 任务类型
     */
	private String taskType;
	
	//是否释放任务缓存
	private boolean isRelease;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getFilterEntityId() {
        return filterEntityId;
    }

    public void setFilterEntityId(String filterEntityId) {
        this.filterEntityId = filterEntityId;
    }

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

    public List<Plugin> getPluginExtplugins() {
        return pluginExtplugins;
    }

    public void setPluginExtplugins(List<Plugin> pluginExtplugins) {
        this.pluginExtplugins = pluginExtplugins;
    }

    public String getDataSource() {
        return dataSource;
    }

    /**
     * Builds a new DataSource on each call from the stored report name and data source name, using
     * the query param passed in rather than the stored one.
     */
    public DataSource getDataSource(ReportQueryParam queryParam, Object selectedObj) {
        return DataSourceFactory.createDataSource(reportName, queryParam, selectedObj, dataSource);
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractReportColumn> columns) {
        this.columns = columns;
    }

    public Object getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(Object otherParam) {
        this.otherParam = otherParam;
    }

    public boolean isReportTree() {
        return isReportTree_i;
    }

    public void setReportTree(boolean isReportTree) {
        this.isReportTree_i = isReportTree;
    }

    public String getQueryDataSource() {
        return queryDataSource;
    }

    public void setQueryDataSource(String queryDataSource) {
        this.queryDataSource = queryDataSource;
    }

	public boolean isAsyncTotal() {
		return asyncTotal;
	}

	public void setAsyncTotal(boolean asyncTotal) {
		this.asyncTotal = asyncTotal;
	}

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

	public boolean isRelease() {
		return isRelease;
	}

	/**
	 * Sets the flag that isRelease returns; false unless set.
	 */
	public void setRelease(boolean release) {
		isRelease = release;
	}
}
