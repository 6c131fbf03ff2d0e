package kd.bos.entity.param;

/**
 * Names the parameters of an app: app id, view type and organisation.
 */
public class AppParam {

	private String appId;
	private String viewType;
	/**
	 * A primitive, so an unset organisation reads as 0, not null.
	 */
	private long orgId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
