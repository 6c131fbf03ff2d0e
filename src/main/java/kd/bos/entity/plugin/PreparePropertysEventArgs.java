package kd.bos.entity.plugin;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event in which operation plugins name the fields to load.
 */
public class PreparePropertysEventArgs extends EventArgs {
}
