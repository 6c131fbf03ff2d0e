/*
 * Exposes parameter context ids for cloud, app, organization, books, bound form and bill type;
 * both setters do nothing unless overridden.
 */
package kd.bos.entity.datamodel;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IParameterModel {
	String getParamCloudId();

	String getParamAppId();

	Long getOrgId();

	Long getAcctBookId();

	Long getAcctingBookId();

	String getBindFormId();

	Long getBindBillTypeId();

	String getExtend();

	String getViewType();

	default void setBindFormId(String bindFormId) {
	}

	default void setBindBillTypeId(Long bindBillTypeId) {
	}
}
