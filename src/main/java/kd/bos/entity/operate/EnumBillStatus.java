package kd.bos.entity.operate;

import kd.sdk.annotation.SdkPublic;

/**
 * 单据状态枚举类
 */
@SdkPublic
public enum EnumBillStatus {
    /**
     * 暂存
     */
    A,
    /**
     * 提交
     */
    B,
    /**
     * 审核中
     */
    C,
    /**
     * 已审核
     */
    D,
    /**
     * 重新审批。用于工作流。
     */
    Z
}
