package kd.bos.form;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Stand-in for the host platform's close callback: the plug-in told when a child form closes.
 */
public class CloseCallBack {

    private final AbstractFormPlugin plugin;

    private final String actionId;

    /**
     * @param plugin the plug-in to call back
     * @param actionId the id it is called back with
     */
    public CloseCallBack(AbstractFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public AbstractFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
