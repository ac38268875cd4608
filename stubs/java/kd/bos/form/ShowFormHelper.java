package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Stand-in for the host platform's show form helper.
 */
public final class ShowFormHelper {

    /** Form id of an F7 list. */
    private static final String LIST_F7 = "bos_listf7";

    private ShowFormHelper() {
    }

    /**
     * @param entity the bill whose list opens
     * @param isMultiSelect whether several rows can be picked
     * @return the list's show parameter, modal
     */
    public static ListShowParameter createShowListForm(String entity, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(LIST_F7);
        parameter.setBillFormId(entity);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * @param parameter the show parameter a form was opened with
     * @return the app of that form
     */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId();
    }
}
