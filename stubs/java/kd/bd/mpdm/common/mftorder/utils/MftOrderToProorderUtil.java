package kd.bd.mpdm.common.mftorder.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillView;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the production master data app's order push utility. It builds the push parameter
 * from the outsourced component lists (om_componentlist, one per order entry orderentryid, entry
 * stockentry) of the selected order entries to the bill the push button names: pick
 * (im_pickbill), return (im_returnbill), transfer (im_transbill) or pick request (im_pickreqbill).
 */
public final class MftOrderToProorderUtil {

    private static final String COMPONENT_LIST = "om_componentlist";

    private static final String COMPONENT_ENTRY = "stockentry";

    private static final String ORDER_ENTRY = "treeentryentity";

    private static final Map<String, String> TARGETS = Map.of("ompushpick", "im_pickbill", "ompushreturn", "im_returnbill",
        "ompushtrans", "im_transbill", "ompushreq", "im_pickreqbill");

    private MftOrderToProorderUtil() {
    }

    /**
     * @param listView the order list whose billlistap selection is pushed, or null
     * @param billView the order bill whose treeentryentity selection is pushed, or null
     * @param type the push button
     * @return the parameter, one selected row per component entry
     */
    public static ConvertOpParameter buildParameter(IFormView listView, IBillView billView, String type) {
        Set<Object> orderEntryIds = new LinkedHashSet<>();
        if (billView != null) {
            EntryGrid grid = billView.getControl(ORDER_ENTRY);
            for (int row : grid.getSelectRows()) {
                orderEntryIds.add(billView.getModel().getEntryRowEntity(ORDER_ENTRY, row).getPkValue());
            }
        } else {
            BillList list = listView.getControl("billlistap");
            for (ListSelectedRow row : list.getSelectedRows()) {
                if (row.getEntryPrimaryKeyValue() != null) {
                    orderEntryIds.add(row.getEntryPrimaryKeyValue());
                }
            }
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        QFilter filter = new QFilter("orderentryid", "in", orderEntryIds);
        try (DataSet components = QueryServiceHelper.queryDataSet("buildParameter", COMPONENT_LIST, "id," + COMPONENT_ENTRY + ".id", filter.toArray(), null)) {
            for (Row component : components) {
                if (component.get(COMPONENT_ENTRY + ".id") == null) {
                    continue;
                }
                ListSelectedRow row = new ListSelectedRow(component.get("id"));
                row.setEntryEntityKey(COMPONENT_ENTRY);
                row.setEntryPrimaryKeyValue(component.get(COMPONENT_ENTRY + ".id"));
                rows.add(row);
            }
        }
        ConvertOpParameter parameter = new ConvertOpParameter();
        parameter.setSourceEntityNumber(COMPONENT_LIST);
        parameter.setTargetEntityNumber(TARGETS.get(type));
        parameter.setSelectedRows(rows);
        return parameter;
    }
}
