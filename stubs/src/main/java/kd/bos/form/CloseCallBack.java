/* Stand-in for the host platform (kd.bos): a small working replacement for this library's tests and example, not the platform itself. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

	private final IFormPlugin plugin;
	private final String actionId;

	public CloseCallBack(IFormPlugin plugin, String actionId) {
		this.plugin = plugin;
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}
}
