package kd.bos.entity.operate.consts;

/** 分录操作事件触发类型 */
public class EntryOpConst {

	// 分录MASTER表单发生焦点事件类型
	public static final String LOST_FOCUS = "lostFocus";

	// 分录类型，取指定分录前一条数据作为其默认值，举例：单据日期，取前一笔的单据日期
	public static final String PREVIOUS = "previous";
}
