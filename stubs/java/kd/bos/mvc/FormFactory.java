package kd.bos.mvc;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's form service: opens a form as the form definitions describe
 * it, with the defaults they give new data ("$today" for the current date), creating its plug-ins
 * and firing the events of its opening.
 */
public final class FormFactory {

    /** A default value that stands for the current date. */
    private static final String TODAY = "$today";

    private FormFactory() {
    }

    /**
     * @param parameter a list (by billFormId), a bill (by pkId, or new without one) or a form,
     *        with the custom parameters a calling form would pass
     * @return the open view
     */
    public static FormView open(FormShowParameter parameter) {
        JSONObject metadata = DataStore.metadata();
        if (parameter instanceof ListShowParameter) {
            String billFormId = ((ListShowParameter) parameter).getBillFormId();
            ListView list = new ListView((ListShowParameter) parameter, definition(metadata.getJSONObject("lists"), billFormId));
            list.open(false);
            return list;
        }
        JSONObject definition = definition(metadata.getJSONObject("forms"), parameter.getFormId());
        String entity = definition.getString("entity");
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DataStore store = DataStore.current();
        DynamicObject data = pk == null ? store.fromJson(entity, new JSONObject()) : store.load(entity, pk);
        if (data == null) {
            throw new IllegalArgumentException(entity + " " + pk + " is not stored");
        }
        JSONObject defaults = definition.getJSONObject("defaults");
        if (pk == null && defaults != null) {
            Date today = Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
            defaults.forEach((field, value) -> data.set(field, TODAY.equals(value) ? today : value));
            data.setDataChanged(false);
        }
        FormView view = "bill".equals(definition.getString("view")) ? new BillView(parameter, definition, entity, data)
            : new FormView(parameter, definition, entity, data);
        view.open(pk == null);
        return view;
    }

    private static JSONObject definition(JSONObject definitions, String id) {
        JSONObject definition = definitions.getJSONObject(id);
        if (definition == null) {
            throw new IllegalArgumentException("no form definition " + id);
        }
        return definition;
    }
}
