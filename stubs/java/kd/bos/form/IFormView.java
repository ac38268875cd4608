package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform's form view: what a plug-in reads from and shows on its form.
 */
public interface IFormView {

    /**
     * @param key control key from the form definitions
     * @return the control, or null when the form has none of that key
     */
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    PageCache getPageCache();

    void showMessage(String message);

    /**
     * @param message the message
     * @param detail its detail
     * @param messageType unused message type
     */
    void showMessage(String message, String detail, Object messageType);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);

    void showForm(FormShowParameter parameter);

    /**
     * @param value enabled or locked
     * @param keys fields or controls, for every row
     */
    void setEnable(Boolean value, String... keys);

    /**
     * @param value enabled or locked
     * @param row entry row
     * @param keys entry fields
     */
    void setEnable(Boolean value, int row, String... keys);

    void updateView(String key, int row);

    void returnDataToParent(Object data);

    void close();
}
