package kd.bos.entity.plugin;

import kd.bos.script.annotations.KSObject;

/**
 * The operation plugin base that scripts extend: a script writes
 * {@code var plugin = new KDOperationPlugIn({ beforeExecuteOperationTransaction: function(e) {...} })}.
 */
@KSObject
public abstract class KDOperationPlugIn extends AbstractOperationServicePlugIn {
}
