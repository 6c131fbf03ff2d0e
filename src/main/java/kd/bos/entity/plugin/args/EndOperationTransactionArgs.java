package kd.bos.entity.plugin.args;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event raised before an operation's transaction commits.
 */
public class EndOperationTransactionArgs extends EventArgs {
}
