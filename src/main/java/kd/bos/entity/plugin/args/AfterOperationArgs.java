package kd.bos.entity.plugin.args;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event raised after an operation's transaction.
 */
public class AfterOperationArgs extends EventArgs {
}
