package kd.bos.entity.plugin;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event in which operation plugins add their validators.
 */
public class AddValidatorsEventArgs extends EventArgs {
}
