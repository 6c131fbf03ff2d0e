package kd.bos.entity.plugin.args;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event raised before an operation returns to its caller.
 */
public class ReturnOperationArgs extends EventArgs {
}
