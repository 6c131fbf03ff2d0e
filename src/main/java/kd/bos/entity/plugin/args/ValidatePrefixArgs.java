package kd.bos.entity.plugin.args;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event raised when an operation checks its number prefix.
 */
public class ValidatePrefixArgs extends EventArgs {
}
