/*
 * Reads a JSON run file named by the first argument, fills the data store with its records and
 * sets the request's user and org. It then opens one form and replays a list of scripted actions
 * against it. main sets up the shared state in DataStore and RequestContext, so it must finish
 * before run opens the view. After the open and after each action, print writes only the entries
 * the view added to its shown log since the last print, tracked by the printed counter. The run
 * ends by printing the model's data entity and every record the store wrote.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

/**
 * The start: plays the host's part for one run file. It loads the file's records into the
 * stand-in store, sets the current user and org, opens the form, performs the user's actions in
 * order and prints what the form showed after each, then the form's data and the records written.
 */
public final class FormRunner {

    /**
     * Action key naming the entry grid; when it is absent, perform falls back to the view's main
     * entry.
     */
    private static final String ENTRY = "entry";

    /**
     * Action key for a row index; when it is absent, perform uses -1, which the set action treats
     * as a header field and the other actions receive unchanged.
     */
    private static final String ROW = "row";

    /**
     * Index of the first shown-log entry not yet printed; it only grows, so each entry is printed
     * once, under the step that produced it.
     */
    private int printed;

    private FormRunner() {
    }

    /**
     * @param args the run file
     * @throws IOException when it cannot be read
     */
    public static void main(String[] args) throws IOException {
        // OrderedField keeps the file's key order, so records and actions keep the order in which
        // they were written; fastjson's getLongValue below gives 0 for a missing key.
        JSONObject run = (JSONObject) DataStore.normalize(JSON.parseObject(Files.readString(Path.of(args[0])), Feature.OrderedField));
        // Replaces the store's contents before any form opens, so loaders see only this run's
        // records.
        DataStore.reset(run.getJSONObject("records"));
        RequestContext.get().setCurrUserId(run.getLongValue("user"));
        RequestContext.get().setOrgId(run.getLongValue("org"));
        // actions may be absent; the run then only opens the form and prints.
        new FormRunner().run(run.getJSONObject("open"), run.getJSONArray("actions"));
    }

    private void run(JSONObject open, JSONArray actions) {
        FormView view = FormFactory.open(showParameter(open));
        print("open " + open, view);
        // The null check lets a run file leave out actions.
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            perform(view, action);
            print("> " + action, view);
        }
        // When the view has no model, the data line is skipped.
        if (view.getModel() != null) {
            System.out.println("data: " + DataStore.toJson(view.getModel().getDataEntity()));
        }
        // Covers records written at any point in the run, each labelled with its entity type name.
        DataStore.current().written().forEach(record -> System.out.println("written " + record.getDataEntityType().getName()
            + ": " + DataStore.toJson(record)));
    }

    /**
     * Key precedence is list, then bill, then form, so {bill: "x", form: "y"} opens bill x.
     */
    private static FormShowParameter showParameter(JSONObject open) {
        FormShowParameter parameter;
        if (open.containsKey("list")) {
            ListShowParameter list = new ListShowParameter();
            // A list always opens through the bos_list form, with the listed bill given
            // separately.
            list.setFormId("bos_list");
            list.setBillFormId(open.getString("list"));
            parameter = list;
        } else if (open.containsKey("bill")) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(open.getString("bill"));
            // A missing id passes a null pk.
            bill.setPkId(open.get("id"));
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(open.getString("form"));
        }
        // Custom params are copied after the type is chosen, so they apply to all three kinds of
        // form.
        JSONObject params = open.getJSONObject("params");
        if (params != null) {
            parameter.getCustomParams().putAll(params);
        }
        return parameter;
    }

    private static void perform(FormView view, JSONObject action) {
        // entry and row are resolved up front, even for actions that ignore them.
        String entry = action.containsKey(ENTRY) ? action.getString(ENTRY) : view.mainEntry();
        int row = action.containsKey(ROW) ? action.getIntValue(ROW) : -1;
        // A missing do value makes the switch on a null String throw NullPointerException.
        switch (action.getString("do")) {
            case "select":
                // rows must hold numbers; each one is narrowed to an int.
                view.selectRows(entry, action.getJSONArray("rows").stream().mapToInt(r -> ((Number) r).intValue()).toArray());
                break;
            case "selectList":
                // Each pair is an array of bill pk and an optional entry pk, so a one-element pair
                // selects the bill with a null entry; the cast requires the opened view to be a
                // ListView.
                for (Object pair : action.getJSONArray("rows")) {
                    ((ListView) view).select(((List<?>) pair).get(0), ((List<?>) pair).size() > 1 ? ((List<?>) pair).get(1) : null);
                }
                break;
            case "item":
                view.clickItem(action.getString("key"));
                break;
            case "op":
                view.invokeOperation(action.getString("key"));
                break;
            case "set":
                // Without a row the value goes to the header field; otherwise it goes to that
                // entry row.
                if (row < 0) {
                    view.getModel().setValue(action.getString("field"), action.get("value"));
                } else {
                    view.getModel().setValue(action.getString("field"), action.get("value"), row);
                }
                break;
            case "f7":
                // row is passed as is, so openF7 receives -1 when the action gives no row.
                view.openF7(action.getString("field"), row);
                break;
            case "click":
                view.click(action.getString("key"));
                break;
            case "rowClick":
                view.rowClick(entry, row);
                break;
            case "hyperlink":
                view.hyperLinkClick(entry, action.getString("field"), row);
                break;
            case "addRow":
                // parent defaults to -1 when it is absent.
                view.addRow(entry, action.containsKey("parent") ? action.getIntValue("parent") : -1);
                break;
            case "confirm":
                // answer must be a MessageBoxResult constant name such as Yes or No, or valueOf
                // throws IllegalArgumentException.
                view.answerConfirm(MessageBoxResult.valueOf(action.getString("answer")));
                break;
            case "closeChild":
                // ids takes precedence over data when both are present.
                if (action.containsKey("ids")) {
                    view.closeChildWithRows(action.getJSONArray("ids").toArray());
                } else {
                    view.closeChild(action.get("data"));
                }
                break;
            case "import":
                // Each bill is a JSONObject, which is a Map<String, Object>, so the unchecked
                // double cast holds.
                view.importData((List<Map<String, Object>>) (List<?>) action.getJSONArray("bills"));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    private void print(String step, FormView view) {
        System.out.println(step);
        List<FormView.Shown> shown = view.getShown();
        // The shown log keeps growing across steps, so printing starts at printed. Example: after
        // the open shows 2 entries, printed is 2, and an action that adds one more prints only
        // index 2.
        for (; printed < shown.size(); printed++) {
            System.out.println("  " + shown.get(printed));
        }
    }
}
