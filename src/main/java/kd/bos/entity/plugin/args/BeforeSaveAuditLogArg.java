package kd.bos.entity.plugin.args;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event raised before an operation writes its audit log.
 */
public class BeforeSaveAuditLogArg extends EventArgs {
}
