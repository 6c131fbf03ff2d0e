package kd.bos.dataentity.trace;

/**
 * How a span is linked to the caller's trace.
 */
public final class EntityTraceHint {

	/**
	 * Both shared hints are immutable, so each getter hands out the same instance on every call.
	 */
	private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint(false);

	private static final EntityTraceHint LINK_APM = new EntityTraceHint(true);

	private final boolean linkAPM;

	public EntityTraceHint(boolean linkAPM) {
		this.linkAPM = linkAPM;
	}

	/**
	 * A hint for a span that is kept out of the application performance trace.
	 */
	public static EntityTraceHint getHintDisLinkAPM() {
		return DIS_LINK_APM;
	}

	/**
	 * A hint for a span that joins the application performance trace.
	 */
	public static EntityTraceHint getHintLinkAPM() {
		return LINK_APM;
	}

	public boolean isLinkAPM() {
		return linkAPM;
	}
}
