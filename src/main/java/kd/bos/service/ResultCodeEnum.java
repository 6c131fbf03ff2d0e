/*
 * Lists service result outcomes, each pairing a success flag and a numeric-string code with a
 * localized message held in a MultiLangEnumBridge. SUCCESS is the only constant flagged true.
 * Generic failures use 500 and 501, and list-service failures use 6000 to 6012. The message text
 * is resolved through the bridge on each call to getMessage or getName rather than being stored.
 */
package kd.bos.service;

public enum ResultCodeEnum {

	SUCCESS(true, "200", new MultiLangEnumBridge("成功", "ResultCodeEnum_0", "bos-entity-core")),
	ERROR(false, "500", new MultiLangEnumBridge("错误", "ResultCodeEnum_1", "bos-entity-core")),
	CLASS_NOT_FOUND_EXCEPTION(false, "501", new MultiLangEnumBridge("类不存在", "ResultCodeEnum_2", "bos-entity-core")),
	/**
	 * Resource keys do not follow code order: 6000 uses key suffix 13 while 6001 uses 3, so a new
	 * entry needs a suffix not already taken rather than the next number.
	 */
	LIST_FAILED_LISTQUERYPARAMETER_NULL(false, "6000", new MultiLangEnumBridge("列表查询参数为空", "ResultCodeEnum_13", "bos-entity-core")),
	LIST_FAILED_BILLFORMID_NULL(false, "6001", new MultiLangEnumBridge("列表所属的实体id为空", "ResultCodeEnum_3", "bos-entity-core")),
	LIST_FAILED_FORMID_NULL(false, "6002", new MultiLangEnumBridge("列表显示表单number为空", "ResultCodeEnum_4", "bos-entity-core")),
	LIST_FAILED_APPID_NULL(false, "6003", new MultiLangEnumBridge("表单所属appId为空", "ResultCodeEnum_5", "bos-entity-core")),
	LIST_FAILED_CREATE_LISTSHOWPARAMETER_ERROR(false, "6004", new MultiLangEnumBridge("创建列表显示参数失败", "ResultCodeEnum_6", "bos-entity-core")),
	LIST_FAILED_PAGEID_NULL(false, "6005", new MultiLangEnumBridge("创建的pageId为空", "ResultCodeEnum_7", "bos-entity-core")),
	LIST_FAILED_VIEW_NULL(false, "6006", new MultiLangEnumBridge("不加载插件对象的视图模型为空", "ResultCodeEnum_8", "bos-entity-core")),
	LIST_FAILED_RETURNVALUE_NULL(false, "6007", new MultiLangEnumBridge("服务返回值为空", "ResultCodeEnum_9", "bos-entity-core")),
	LIST_FAILED_NOT_LISTVIEW(false, "6008", new MultiLangEnumBridge("加载的不是列表视图", "ResultCodeEnum_10", "bos-entity-core")),
	LIST_FAILED_SUMFIELDSERROR(false, "6009", new MultiLangEnumBridge("合计字段为空", "ResultCodeEnum_11", "bos-entity-core")),
	LIST_FAILED_SUMFIELDNOTEXIST(false, "6010", new MultiLangEnumBridge("合计字段在实体中不存在", "ResultCodeEnum_12", "bos-entity-core")),
	LIST_FAILED_NOTALLOWEDSUMMARY(false, "6011", new MultiLangEnumBridge("字段不支持合计", "ResultCodeEnum_14", "bos-entity-core")),
	LIST_FAILED_ENTITYID_NULL(false, "6012", new MultiLangEnumBridge("表单实体id为空", "ResultCodeEnum_15", "bos-entity-core"));

	private Boolean success;
	private String code;
	private String message;
	private MultiLangEnumBridge bridge = null;

	public Boolean getSuccess() {
		return success;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return bridge.loadKDString();
	}

	/**
	 * Returns the same localized text as getMessage, since both delegate to the bridge.
	 */
	public String getName() {
		return bridge.loadKDString();
	}
	
	ResultCodeEnum(Boolean success, String code, MultiLangEnumBridge bridge) {
		this.success = success;
		this.code = code;
		this.bridge = bridge;
	}
}
