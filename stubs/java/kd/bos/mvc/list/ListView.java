package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the host platform's list view: the list of a bill (its BillList billlistap) with
 * the common filter columns of the form definitions, where "$org" stands for the current org.
 */
public class ListView extends FormView {

    private static final String BILL_LIST = "billlistap";

    private final String billFormId;

    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    /**
     * @param parameter the show parameter the list opens with
     * @param definition the list's definition
     */
    public ListView(ListShowParameter parameter, JSONObject definition) {
        super(parameter, definition, parameter.getBillFormId(), null);
        this.billFormId = parameter.getBillFormId();
        JSONObject filters = definition.getJSONObject("commonFilters");
        if (filters != null) {
            for (Map.Entry<String, Object> filter : filters.entrySet()) {
                List<Object> defaults = new ArrayList<>();
                for (Object value : (List<?>) filter.getValue()) {
                    defaults.add("$org".equals(value) ? String.valueOf(RequestContext.get().getOrgId()) : value);
                }
                commonFilterColumns.add(new FilterColumn(filter.getKey(), defaults));
            }
        }
    }

    /**
     * Fires the events of a list opening: registerListener, then filterContainerInit.
     *
     * @param newData unused: a list shows stored bills
     */
    @Override
    public void open(boolean newData) {
        EventObject event = new EventObject(this);
        fire(plugin -> plugin.registerListener(event));
        FilterContainerInitArgs args = new FilterContainerInitArgs(commonFilterColumns);
        fire(plugin -> ((AbstractListPlugin) plugin).filterContainerInit(args));
        if (!commonFilterColumns.isEmpty()) {
            record("filters", commonFilterColumns);
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    /**
     * @return the rows selected in billlistap
     */
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl(BILL_LIST)).getSelectedRows();
    }

    /**
     * @param pk a listed bill the user selects
     * @param entryPk its entry row, or null for a bill listed without one
     */
    public void select(Object pk, Object entryPk) {
        ((BillList) getControl(BILL_LIST)).select(pk, entryPk);
    }
}
