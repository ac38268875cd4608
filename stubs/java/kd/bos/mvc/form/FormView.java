package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.PageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's form view. It holds the form's model, plug-ins, page cache,
 * show parameter and controls, as the form definitions give them; it takes the user's gestures,
 * fires the platform's events for them to the plug-ins, and records what the form shows.
 */
public class FormView implements IFormView {

    private static final String ERROR = "error";

    private final FormShowParameter parameter;

    private final JSONObject definition;

    private final String entityId;

    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final PageCache pageCache = new PageCache();

    private final List<Shown> shown = new ArrayList<>();

    private final Map<String, Boolean> enables = new HashMap<>();

    private final DataModel model;

    private ConfirmCallBackListener confirm;

    private FormShowParameter child;

    /**
     * One thing the form showed.
     *
     * @param kind message, tip, error, confirm, form, cancelled, operation, enable, text, returned,
     *        closed, refreshed, filters or imported
     * @param value what was shown
     */
    public record Shown(String kind, Object value) {

        @Override
        public String toString() {
            return kind + ": " + value;
        }
    }

    /**
     * @param parameter the show parameter the form opens with
     * @param definition the form's definition
     * @param entityId the entity the form shows
     * @param data the form's data, or null for a list
     */
    public FormView(FormShowParameter parameter, JSONObject definition, String entityId, DynamicObject data) {
        this.parameter = parameter;
        this.definition = definition;
        this.entityId = entityId;
        this.model = data == null ? null : new DataModel(this, data);
        parameter.setAppId(definition.getString("app"));
        JSONObject controlTypes = definition.getJSONObject("controls");
        if (controlTypes != null) {
            controlTypes.forEach((key, type) -> controls.put(key, createControl(key, (String) type)));
        }
        for (Object name : definition.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
    }

    /**
     * Fires the events of a form opening.
     *
     * @param newData whether the form shows new data
     */
    public void open(boolean newData) {
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.registerListener(event));
        if (newData) {
            fire(plugin -> plugin.afterCreateNewData(event));
        }
        fire(plugin -> plugin.beforeBindData(event));
        fire(plugin -> plugin.afterBindData(event));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showMessage(String message, String detail, Object messageType) {
        record("message", message + " " + detail);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record(ERROR, message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirm = callBack;
        record("confirm", message + " [" + options + ", " + callBack.getCallBackId() + "]");
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack) {
        showConfirm(message, options, callBack);
    }

    @Override
    public void showForm(FormShowParameter formShowParameter) {
        if (formShowParameter.getCloseCallBack() != null) {
            child = formShowParameter;
        }
        record("form", formShowParameter);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enables.put(key, value);
        }
        record("enable", value + " " + new TreeSet<>(List.of(keys)));
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enables.put(key + "#" + row, value);
        }
        record("enable", value + " row " + row + " " + new TreeSet<>(List.of(keys)));
    }

    @Override
    public void updateView(String key, int row) {
        // The stand-in has no client whose cells need refreshing.
    }

    @Override
    public void returnDataToParent(Object data) {
        record("returned", data);
    }

    @Override
    public void close() {
        record("closed", parameter.getFormId());
    }

    /**
     * @param kind what kind of thing the form shows
     * @param value what it shows
     */
    public void record(String kind, Object value) {
        shown.add(new Shown(kind, value));
    }

    /**
     * @return everything the form showed, in order
     */
    public List<Shown> getShown() {
        return shown;
    }

    /**
     * @param kind a kind of thing shown
     * @return what the form showed of that kind, in order
     */
    public List<Object> shown(String kind) {
        return shown.stream().filter(item -> item.kind().equals(kind)).map(Shown::value).toList();
    }

    /**
     * @param key field or control
     * @param row entry row, or -1
     * @return whether it was last enabled (true) or locked (false) on that row or for every row,
     *         or null when neither was set
     */
    public Boolean getEnable(String key, int row) {
        return enables.getOrDefault(key + "#" + row, enables.get(key));
    }

    /**
     * The user clicks a toolbar item; its bound operation key comes from the form definitions.
     *
     * @param itemKey the item
     */
    public void clickItem(String itemKey) {
        JSONObject bound = definition.getJSONObject("itemOperations");
        String operationKey = bound == null ? "" : bound.getOrDefault(itemKey, "").toString();
        ItemClickEvent event = new ItemClickEvent(controls.getOrDefault("tbmain", new Control("tbmain", this)), itemKey, operationKey);
        fire(plugin -> plugin.itemClick(event));
    }

    /**
     * Runs an operation of the form: beforeDoOperation, which may cancel it, the operation by its
     * type (save writes the bill to the store; newentry and insertentry add an entry row and
     * select it), then afterDoOperation with its result.
     *
     * @param key operation key from the form definitions
     * @return its result; a cancelled operation does not succeed
     */
    public OperationResult invokeOperation(String key) {
        JSONObject operations = definition.getJSONObject("operations");
        String type = operations == null ? null : operations.getString(key);
        if (type == null) {
            throw new IllegalArgumentException(parameter.getFormId() + " has no operation " + key);
        }
        FormOperate operate = new FormOperate(key, type);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        if (!fire(plugin -> plugin.beforeDoOperation(before)) || before.isCancel()) {
            record("cancelled", key);
            return new OperationResult(false, null);
        }
        OperationResult result = new OperationResult(true, null);
        String entry = mainEntry();
        if ("save".equals(type)) {
            result.getSuccessPkIds().add(DataStore.current().save(model.getDataEntity()));
            model.setDataChanged(false);
        } else if ("newentry".equals(type) || "insertentry".equals(type)) {
            int[] selected = ((EntryGrid) getControl(entry)).getSelectRows();
            int index = "insertentry".equals(type) && selected.length > 0 ? selected[0] : model.getEntryRowCount(entry);
            selectRows(entry, model.insertEntryRow(entry, index, null));
        }
        record("operation", key + " " + operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /**
     * The user opens the F7 of a reference field: its listeners hear beforeF7Select, then the list
     * of the referenced entity opens unless they cancelled it. An entry field's list is
     * multi-select.
     *
     * @param field the reference field
     * @param row its entry row, or -1 for a header field
     */
    public void openF7(String field, int row) {
        BasedataEdit edit = getControl(field);
        ListShowParameter list = ShowFormHelper.createShowListForm(model.findField(field).getRefEntity(), row >= 0);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, row, list);
        edit.getBeforeF7SelectListeners().forEach(listener -> guarded(() -> listener.beforeF7Select(event)));
        if (!event.isCancel()) {
            showForm(list);
        }
    }

    /**
     * @param key the control the user clicks
     */
    public void click(String key) {
        Control control = getControl(key);
        EventObject event = new EventObject(control);
        control.getClickListeners().forEach(listener -> guarded(() -> listener.click(event)));
    }

    /**
     * @param entry entry key
     * @param rows the entry rows the user selects; the first is the focused row
     */
    public void selectRows(String entry, int... rows) {
        ((EntryGrid) getControl(entry)).selectRows(rows);
    }

    /**
     * @param entry entry key
     * @param row the row the user clicks, which becomes the one selected
     */
    public void rowClick(String entry, int row) {
        EntryGrid grid = getControl(entry);
        grid.selectRows(row);
        RowClickEvent event = new RowClickEvent(grid, row);
        grid.getRowClickListeners().forEach(listener -> guarded(() -> listener.entryRowClick(event)));
    }

    /**
     * @param entry entry key
     * @param field the hyperlink field
     * @param row the row of the cell the user clicks
     */
    public void hyperLinkClick(String entry, String field, int row) {
        EntryGrid grid = getControl(entry);
        HyperLinkClickEvent event = new HyperLinkClickEvent(grid, field, row);
        grid.getHyperClickListeners().forEach(listener -> guarded(() -> listener.hyperLinkClick(event)));
    }

    /**
     * The user adds an entry row at the end; the selection stays. A top-level row of a tree entry
     * gets pid 0.
     *
     * @param entry entry key
     * @param parentRow the row whose child it is, or -1 for a top-level row
     */
    public void addRow(String entry, int parentRow) {
        Object parentId = parentRow >= 0 ? model.getEntryRowEntity(entry, parentRow).getPkValue()
            : getControl(entry) instanceof TreeEntryGrid ? (Object) 0L : null;
        model.insertEntryRow(entry, model.getEntryRowCount(entry), parentId);
    }

    /**
     * @param result the user's answer to the confirm shown last
     */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener answered = confirm;
        confirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, answered.getCallBackId(), result);
        guarded(() -> answered.getPlugin().confirmCallBack(event));
    }

    /**
     * The child form shown last with a close callback closes.
     *
     * @param returnData what it returns to this form
     */
    public void closeChild(Object returnData) {
        CloseCallBack callBack = child.getCloseCallBack();
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        guarded(() -> callBack.getPlugin().closedCallBack(event));
    }

    /**
     * The list shown last with a close callback closes, returning the rows the user picked.
     *
     * @param ids ids of the picked bills
     */
    public void closeChildWithRows(Object... ids) {
        String entity = child instanceof ListShowParameter ? ((ListShowParameter) child).getBillFormId() : child.getFormId();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(DynamicObject.toLong(id));
            DynamicObject bill = DataStore.current().load(entity, id);
            row.setBillNo(bill == null ? null : bill.getString("billno"));
            rows.add(row);
        }
        closeChild(rows);
    }

    /**
     * The user imports bills: initImportData hears their source data, then each bill is built,
     * shown in the model, heard by afterImportData and saved.
     *
     * @param sourceData each bill as a JSON object, its entries as arrays
     */
    public void importData(List<Map<String, Object>> sourceData) {
        InitImportDataEventArgs init = new InitImportDataEventArgs(this, sourceData);
        fire(plugin -> plugin.initImportData(init));
        for (Map<String, Object> bill : sourceData) {
            model.setDataEntity(DataStore.current().fromJson(entityId, bill));
            ImportDataEventArgs imported = new ImportDataEventArgs(this);
            fire(plugin -> plugin.afterImportData(imported));
            record("imported", DataStore.current().save(model.getDataEntity()));
        }
    }

    /**
     * @param entry entry key
     * @return the entry's focused row: the first selected, or -1
     */
    int focusRow(String entry) {
        Control grid = controls.get(entry);
        int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
        return rows.length > 0 ? rows[0] : -1;
    }

    /**
     * @return the first entry of the form's entity
     */
    public String mainEntry() {
        return model == null || model.getDataEntity().getDataEntityType().getEntries().isEmpty() ? null
            : model.getDataEntity().getDataEntityType().getEntries().get(0).getName();
    }

    /**
     * Fires an event to each plug-in; a business exception shows as an error.
     *
     * @param event the event
     * @return whether no plug-in threw
     */
    public boolean fire(Consumer<AbstractFormPlugin> event) {
        boolean passed = true;
        for (AbstractFormPlugin plugin : plugins) {
            passed &= guarded(() -> event.accept(plugin));
        }
        return passed;
    }

    private boolean guarded(Runnable handler) {
        try {
            handler.run();
            return true;
        } catch (KDBizException e) {
            record(ERROR, e.getMessage());
            return false;
        }
    }

    private Control createControl(String key, String type) {
        switch (type) {
            case "entrygrid":
                return new EntryGrid(key, this);
            case "treeentrygrid":
                return new TreeEntryGrid(key, this);
            case "basedata":
                return new BasedataEdit(key, this);
            case "label":
                return new Label(key, this);
            case "billlist":
                return new BillList(key, this, entityId);
            default:
                return new Control(key, this);
        }
    }
}
