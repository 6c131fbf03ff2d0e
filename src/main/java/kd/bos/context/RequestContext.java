package kd.bos.context;

/**
 * Who the current request runs for: tenant, account and user. The library's caller sets it on the
 * thread that serves the request; get() is null until then.
 */
public class RequestContext {

	/**
	 * One context per thread. A pooled thread keeps the last one set until set(null) clears it.
	 */
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private final String tenantCode;
	private final String tenantId;
	private final String accountId;
	private final String userId;

	/**
	 * The fields are final, so a context never changes; set a new one to switch.
	 */
	public RequestContext(String tenantCode, String tenantId, String accountId, String userId) {
		this.tenantCode = tenantCode;
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.userId = userId;
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	/** Makes ctx the current thread's context; null clears it. */
	public static void set(RequestContext ctx) {
		CURRENT.set(ctx);
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getUserId() {
		return userId;
	}
}
