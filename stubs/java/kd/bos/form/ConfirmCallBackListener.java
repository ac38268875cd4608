package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the host platform's confirm callback: the plug-in told the user's answer.
 */
public class ConfirmCallBackListener {

    private final String callBackId;

    private final AbstractFormPlugin plugin;

    /**
     * @param callBackId the id the answer comes back with
     * @param plugin the plug-in to call back
     */
    public ConfirmCallBackListener(String callBackId, AbstractFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }
}
