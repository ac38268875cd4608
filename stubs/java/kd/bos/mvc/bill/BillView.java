package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the host platform's bill view: a form view of a bill.
 */
public class BillView extends FormView implements IBillView {

    /**
     * @param parameter the show parameter the bill opens with
     * @param definition the form's definition
     * @param entityId the bill's entity
     * @param data the bill
     */
    public BillView(FormShowParameter parameter, JSONObject definition, String entityId, DynamicObject data) {
        super(parameter, definition, entityId, data);
    }
}
