package kd.bos.entity.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.sdk.annotation.SdkPublic;

/**
 * 操作任务。
 * 例如：执行操作过程中所需要扩展的方法等。
 */
@SdkPublic
public interface IOperationTask {

	/**
	 * 执行相应操作的接口。
	 * 
	 * @param operationContext
	 *            操作上下文
	 * @param validDataEntities
	 *            经过验证处理后的实体集合
	 * @param opResult
	 *            操作结果
	 */
	public void execute(OperationContext operationContext, DynamicObject[] validDataEntities, OperationResult opResult);
}
