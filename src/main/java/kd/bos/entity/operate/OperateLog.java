package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The performance log of the operation running on this thread. A timed call is opened with
 * beginMothed, then either kept with its time by endMothed or dropped by removeMothed; info adds
 * plain lines.
 */
public class OperateLog {

	/**
	 * Each thread sees only its own log, and get(true) starts a fresh one.
	 */
	private static final ThreadLocal<OperateLog> CURRENT = new ThreadLocal<>();

	private final Map<String, Long> openMethods = new HashMap<>();

	private final List<String> logs = new ArrayList<>();

	/**
	 * The log of this thread; a new one replaces it when newLog is true or there is none yet.
	 */
	public static OperateLog get(boolean newLog) {
		OperateLog log = CURRENT.get();
		if (newLog || log == null) {
			log = new OperateLog();
			CURRENT.set(log);
		}
		return log;
	}

	public void beginMothed(String methodName, String remark) {
		// Keyed by name, so opening the same name twice keeps only the later start, and nested
		// calls of one name share a single entry.
		openMethods.put(methodName, System.currentTimeMillis());
	}

	public void endMothed(String methodName, String remark) {
		Long begin = openMethods.remove(methodName);
		// An end without a matching begin is logged as 0ms.
		long cost = begin == null ? 0 : System.currentTimeMillis() - begin;
		logs.add(methodName + " " + cost + "ms" + (remark == null ? "" : " " + remark));
	}

	public void removeMothed(String methodName) {
		// Drops the start time without writing a log line.
		openMethods.remove(methodName);
	}

	public void info(String text) {
		logs.add(text);
	}

	public List<String> getLogs() {
		return logs;
	}

	@Override
	public String toString() {
		return String.join("\r\n", logs);
	}
}
