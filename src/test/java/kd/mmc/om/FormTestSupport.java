package kd.mmc.om;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/**
 * Loads a run file (records, user and org, as the start reads them) and opens forms on the
 * stand-in platform as the start does.
 */
public final class FormTestSupport {

    private FormTestSupport() {
    }

    /**
     * @param fixture run file, from the project's root
     * @return the run file
     */
    public static JSONObject load(String fixture) {
        try {
            JSONObject run = (JSONObject) DataStore.normalize(JSON.parseObject(Files.readString(Path.of(fixture)), Feature.OrderedField));
            DataStore.reset(run.getJSONObject("records"));
            RequestContext.get().setCurrUserId(run.getLongValue("user"));
            RequestContext.get().setOrgId(run.getLongValue("org"));
            return run;
        } catch (IOException e) {
            throw new IllegalStateException(fixture, e);
        }
    }

    /**
     * @param formId bill form
     * @param pk stored bill, or null for new data
     * @return the open bill
     */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return FormFactory.open(parameter);
    }

    /**
     * @param formId plain form
     * @param params the custom parameters a calling form passes
     * @return the open form
     */
    public static FormView openForm(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        return FormFactory.open(parameter);
    }

    /**
     * @param billFormId the bill listed
     * @param params the custom parameters a calling form passes
     * @return the open list
     */
    public static ListView openList(String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getCustomParams().putAll(params);
        return (ListView) FormFactory.open(parameter);
    }
}
