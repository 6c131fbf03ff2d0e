package kd.bos.entity.plugin.args;

import kd.bos.event.EventArgs;

/**
 * Arguments of the event raised before an operation's transaction: a plugin may cancel the
 * operation, and the proxy names the plugin that did.
 */
public class BeforeOperationArgs extends EventArgs {

	/**
	 * Set by a plugin to stop the operation.
	 */
	private boolean cancel;

	/**
	 * Filled in by the proxy with the plugin that cancelled, not by the plugin itself.
	 */
	private String cancelPlugName;

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public String getCancelPlugName() {
		return cancelPlugName;
	}

	public void setCancelPlugName(String cancelPlugName) {
		this.cancelPlugName = cancelPlugName;
	}
}
