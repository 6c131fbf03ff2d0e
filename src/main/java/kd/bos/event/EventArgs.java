package kd.bos.event;

import kd.sdk.annotation.SdkPublic;

/**
 * 事件参数基类
 * 
 */
@SdkPublic
public class EventArgs{
}
