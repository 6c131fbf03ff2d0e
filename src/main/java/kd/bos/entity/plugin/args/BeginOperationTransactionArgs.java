package kd.bos.entity.plugin.args;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event raised when an operation's transaction begins.
 */
public class BeginOperationTransactionArgs extends EventArgs {
}
