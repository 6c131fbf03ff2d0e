package kd.bos.entity.operate;

import kd.sdk.annotation.SdkPublic;

/**
 * 实体操作接口定义。
 */
@SdkPublic
public interface IEntityOperate {
	/**
	 * 获取是否远程调用的标识。
	 * 
	 * @return 如果是远程调用，则返回true；否则返回false。
	 */
	public boolean isRemoteInvoke();

	/**
	 * 设置当前的操作是否为远程调用。
	 * 
	 * @param remoteInvoke
	 *            如果为true，则代表是远程调用。
	 */
	public void setRemoteInvoke(boolean remoteInvoke);

	/**
	 * 取消刷新页面
	 * 
	 * @return 是否取消刷新页面
	 */
	public boolean isCancelRefresh();

	/**
	 * 取消刷新页面
	 * 
	 * @param cancel
	 *            如果为true，则取消刷新页面。
	 */
	public void setCancelRefresh(boolean cancel);
}
