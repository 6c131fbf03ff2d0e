package kd.bos.dataentity.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One traced call: its tags, events and error. Closing it never throws.
 */
public class EntityTraceSpan implements AutoCloseable {

	private final String type;
	private final String name;
	/**
	 * The span that was current when this one opened; closing this span makes that one current
	 * again.
	 */
	private final EntityTraceSpan parent;
	private final Map<String, Object> tags = new LinkedHashMap<>();
	private final List<String> events = new ArrayList<>();
	private Object error;

	EntityTraceSpan(String type, String name, EntityTraceSpan parent) {
		this.type = type;
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		// For example, type "orm" and name "load" give "orm.load".
		return type + "." + name;
	}

	public Map<String, Object> getTags() {
		return tags;
	}

	public List<String> getEvents() {
		return events;
	}

	public Object getError() {
		return error;
	}

	/**
	 * Whether tags should be built while the call runs: true when the setting
	 * "entity.trace.realtime" is on.
	 */
	public boolean isRealtime() {
		return EntityTracer.isRealtime();
	}

	public void addTag(String key, String value) {
		tags.put(key, value);
	}

	public void addLocaleTag(String key, Object value) {
		tags.put(key, value);
	}

	public void fireEvent(String event) {
		events.add(event);
	}

	public void throwException(Throwable e) {
		// Only the last reported error is kept: either a Throwable or a message string, and a
		// later call replaces an earlier one.
		error = e;
	}

	public void throwException(String message) {
		error = message;
	}

	public void error(Throwable e) {
		error = e;
	}

	@Override
	public void close() {
		// Restores the parent only while this span is still the thread's current one.
		EntityTracer.end(this, parent);
	}
}
