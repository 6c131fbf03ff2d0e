/*
 * Keeps each thread's open trace spans as a chain of parent links. create makes the new span
 * current on top of the previous one, and closing a span puts its parent back. The static tagging
 * calls act on whichever span is current.
 */
package kd.bos.dataentity.trace;

/**
 * Opens trace spans; each thread has a current span, which the static calls tag.
 */
public final class EntityTracer {

	private static final ThreadLocal<EntityTraceSpan> CURRENT = new ThreadLocal<>();

	private EntityTracer() {
	}

	public static EntityTraceSpan create(String type, String name) {
		EntityTraceSpan span = new EntityTraceSpan(type, name, CURRENT.get());
		CURRENT.set(span);
		return span;
	}

	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
		return create(type, name);
	}

	public static EntityTraceSpan current() {
		return CURRENT.get();
	}

	public static boolean isRealtime() {
		return Boolean.getBoolean("entity.trace.realtime");
	}

	/**
	 * Does nothing when no span is open on this thread.
	 */
	public static void addLocaleTag(String key, Object value) {
		EntityTraceSpan span = CURRENT.get();
		if (span != null) {
			span.addLocaleTag(key, value);
		}
	}

	public static void throwException(Throwable e) {
		EntityTraceSpan span = CURRENT.get();
		if (span != null) {
			span.throwException(e);
		}
	}

	public static void throwException(String message) {
		EntityTraceSpan span = CURRENT.get();
		if (span != null) {
			span.throwException(message);
		}
	}

	/**
	 * Only closing the current span moves the pointer back. Closing an outer span before its inner
	 * one leaves the current span unchanged.
	 */
	static void end(EntityTraceSpan span, EntityTraceSpan parent) {
		if (CURRENT.get() == span) {
			if (parent == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(parent);
			}
		}
	}
}
