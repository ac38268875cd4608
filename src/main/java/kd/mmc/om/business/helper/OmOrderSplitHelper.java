/*
 * Builds the show parameter for the om_ordersplit form, set to open modally with a localized
 * caption; callers show it themselves.
 */
package kd.mmc.om.business.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 委外工单拆分助手
 */
public final class OmOrderSplitHelper {

    /** 委外工单拆分界面 */
    private static final String SPLIT_FORM = "om_ordersplit";

    private OmOrderSplitHelper() {
    }

    /**
     * 委外工单拆分界面的显示参数，模态打开
     *
     * @return 显示参数
     */
    public static FormShowParameter splitOrderShowForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(SPLIT_FORM);
        // The caption is looked up through ResManager by resource key and project, with the
        // Chinese text as its default.
        showParameter.setCaption(ResManager.loadKDString("委外工单拆分", "OmOrderSplitHelper_0", "mmc-om-business", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }
}
