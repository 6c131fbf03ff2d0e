package kd.bos.entity.datamodel;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract interface IParameterModel {
	public abstract String getParamCloudId();

	public abstract String getParamAppId();

	public abstract Long getOrgId();

	public abstract Long getAcctBookId();

	public abstract Long getAcctingBookId();

	public abstract String getBindFormId();

	public abstract Long getBindBillTypeId();

	public abstract String getExtend();

	public abstract String getViewType();

	/**
	 * Both setters default to doing nothing, so implementations without a bound form or bill type
	 * need not override them.
	 */
	public default void setBindFormId(String bindFormId) {
	}

	public default void setBindBillTypeId(Long bindBillTypeId) {
	}
}
