/*
 * Keeps a report page's state, such as task parameters and results, query parameters, tree model,
 * progress, download link, exceptions and result limits, as fields of one hash per page in the
 * shared cache. Setters go through put and getters through get, and field removal goes through a
 * Lua script. Getters return null for an absent field, except progress, which gives 0, and
 * large-data, which gives false.
 */
package kd.bos.mvc.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportException;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportResultLimit;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.entity.report.TreeModel;

/**
 * The report page state in the distributed cache (region "report"): one hash per page, keyed
 * "&lt;account&gt;.reportcache.&lt;pageId&gt;", one field per kind of state (task ones carry the task
 * id), each value Java-serialized in Base64. Every write renews the page's expiry
 * (pagecache.timeout); clear removes the page's hash.
 */
public class ReportCacheImpl implements IReportCache {

	/**
	 * unpack spreads ARGV, so all the given fields are deleted with a single HDEL call.
	 */
	private static final String HDEL_LUA = "return redis.call('hdel', KEYS[1], unpack(ARGV))";

	/**
	 * Every key this client uses is built by key(), so the account id keeps the pages of different
	 * accounts apart.
	 */
	private final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("report");

	private static String key(String pageId) {
		return String.format("%s.reportcache.%s", CacheKeyUtil.getAcctId(), pageId);
	}

	private void put(String pageId, String field, Serializable value) {
		// The value is fully serialized before anything is written, so a value that cannot be
		// serialized throws IllegalArgumentException and leaves the cache unchanged.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		cache.put(key(pageId), field, Base64.getEncoder().encodeToString(bytes.toByteArray()));
		// The expiry is renewed on the whole key, not on the field, so the page's other fields
		// stay alive as long as any field is being written.
		cache.expireAfter(key(pageId), CacheKeyUtil.getPageCacheKeyTimeout());
	}

	@SuppressWarnings("unchecked")
	private <T> T get(String pageId, String field) {
		String value = cache.get(key(pageId), field);
		if (value == null) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// A value that cannot be deserialized, for example because its class is not on the
			// classpath, surfaces as IllegalStateException.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private void remove(String pageId, String... fields) {
		// Unlike put, this does not renew the expiry.
		cache.eval(HDEL_LUA, key(pageId), List.of(fields));
	}

	@Override
	public void setReportTaskParam(String taskId, String pageId, ReportTaskParam taskParam) {
		// Task-scoped fields append the task id, so several tasks of one page can coexist: task
		// "t1" writes the field "taskparam.t1".
		put(pageId, "taskparam." + taskId, taskParam);
	}

	@Override
	public ReportTaskParam getReportTaskParam(String taskId, String pageId) {
		return get(pageId, "taskparam." + taskId);
	}

	@Override
	public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
		put(pageId, "queryparam", queryParam);
	}

	@Override
	public ReportQueryParam getReportQueryParam(String pageId) {
		return get(pageId, "queryparam");
	}

	/**
	 * The value under key in the task's other parameter, when that is a map.
	 */
	@Override
	public Object getOtherQueryParam(ReportTaskParam taskParam, String key) {
		Object other = taskParam.getOtherParam();
		// A null or non-map other parameter gives null.
		return other instanceof Map ? ((Map<?, ?>) other).get(key) : null;
	}

	@Override
	public void setReportTaskResult(String taskId, String pageId, ReportTaskResult taskResult) {
		put(pageId, "taskresult." + taskId, taskResult);
	}

	@Override
	public ReportTaskResult getReportTaskResult(String taskId, String pageId) {
		return get(pageId, "taskresult." + taskId);
	}

	@Override
	public void setReportTreeModel(String pageId, TreeModel treeModel) {
		put(pageId, "treemodel", treeModel);
	}

	@Override
	public TreeModel getReportTreeModel(String pageId) {
		return get(pageId, "treemodel");
	}

	@Override
	public void setProgress(String pageId, int progress) {
		// The int is stored as a boxed Integer, which is what getProgress reads back.
		put(pageId, "progress", progress);
	}

	@Override
	public int getProgress(String pageId) {
		Integer progress = get(pageId, "progress");
		// An absent field reads as 0.
		return progress == null ? 0 : progress;
	}

	@Override
	public void setProgressType(String pageId, String progressType) {
		put(pageId, "progresstype", progressType);
	}

	@Override
	public String getProgressType(String pageId) {
		return get(pageId, "progresstype");
	}

	@Override
	public void setDownloadUrl(String pageId, String downloadUrl) {
		put(pageId, "downloadurl", downloadUrl);
	}

	@Override
	public String getDownloadUrl(String pageId) {
		return get(pageId, "downloadurl");
	}

	/**
	 * A page id belongs to one session, so the page's hash holds all of it.
	 */
	@Override
	public void clear(String sessionId, String pageId) {
		// The whole key is deleted rather than its fields, so the task-scoped fields go too.
		cache.remove(key(pageId));
	}

	@Override
	public void clearReportQueryParam(String pageId) {
		remove(pageId, "queryparam");
	}

	@Override
	public void setException(String pageId, ReportException exception) {
		put(pageId, "exception", exception);
	}

	@Override
	public ReportException getException(String pageId) {
		return get(pageId, "exception");
	}

	@Override
	@Deprecated
	public void setExceptionMsg(String pageId, String msg) {
		// Stored in its own field; getException does not read it.
		put(pageId, "exceptionmsg", msg);
	}

	@Override
	public String getExcptionMsg(String pageId) {
		return get(pageId, "exceptionmsg");
	}

	/**
	 * Clears the message and the exception that replaces it.
	 */
	@Override
	public void clearExceptionMsg(String pageId) {
		remove(pageId, "exceptionmsg", "exception");
	}

	@Override
	public boolean isLargeData(String pageId) {
		// Boolean.TRUE.equals reads an absent field as false without unboxing null.
		return Boolean.TRUE.equals(get(pageId, "largedata"));
	}

	@Override
	public void setLargeData(String pageId, boolean isLargeData) {
		put(pageId, "largedata", isLargeData);
	}

	@Override
	public void setReportResultLimit(String pageId, String taskId, ReportResultLimit limit) {
		// Takes pageId before taskId, the reverse order of the task parameter and result methods.
		put(pageId, "resultlimit." + taskId, limit);
	}

	@Override
	public ReportResultLimit getReportResultLimit(String pageId, String taskId) {
		return get(pageId, "resultlimit." + taskId);
	}
}
