package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's show parameter: which form opens, how, with which custom
 * parameters, and whom to call back when it closes.
 */
public class FormShowParameter {

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private final OpenStyle openStyle = new OpenStyle();

    private String formId;

    private String caption;

    private String appId;

    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    @Override
    public String toString() {
        return formId + (caption == null ? "" : " \"" + caption + "\"") + " " + openStyle.getShowType()
            + (customParams.isEmpty() ? "" : " params " + customParams);
    }
}
