package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform's bill list: one row per entry row of each stored bill of the
 * list's entity (one row without an entry for a bill without entry rows), and the rows selected.
 */
public class BillList extends Control {

    private final String billFormId;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private List<ListSelectedRow> rows;

    /**
     * @param key control key
     * @param view the list it is on
     * @param billFormId the entity listed
     */
    public BillList(String key, FormView view, String billFormId) {
        super(key, view);
        this.billFormId = billFormId;
        rows = load();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    /**
     * @return the focused selected row, or null when none is selected
     */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /**
     * Reloads the rows from the store; selected rows that are still listed stay selected.
     */
    public void refresh() {
        rows = load();
        List<ListSelectedRow> kept = new ArrayList<>();
        for (ListSelectedRow selected : selectedRows) {
            kept.add(find(selected.getPrimaryKeyValue(), selected.getEntryPrimaryKeyValue()));
        }
        selectedRows.clear();
        kept.stream().filter(Objects::nonNull).forEach(selectedRows::add);
        getView().record("refreshed", billFormId + " " + rows);
    }

    /**
     * @param pk a listed bill's id
     * @param entryPk its entry row's id, or null for a bill listed without an entry row
     */
    public void select(Object pk, Object entryPk) {
        ListSelectedRow row = find(pk, entryPk);
        if (row == null) {
            throw new IllegalArgumentException("not listed: " + pk + "/" + entryPk);
        }
        selectedRows.add(row);
    }

    private ListSelectedRow find(Object pk, Object entryPk) {
        for (ListSelectedRow row : rows) {
            if (DynamicObject.toLong(row.getPrimaryKeyValue()) == DynamicObject.toLong(pk)
                    && DynamicObject.toLong(row.getEntryPrimaryKeyValue()) == DynamicObject.toLong(entryPk)) {
                return row;
            }
        }
        return null;
    }

    private List<ListSelectedRow> load() {
        DataStore store = DataStore.current();
        MainEntityType type = store.type(billFormId);
        String entry = type.getEntries().isEmpty() ? null : type.getEntries().get(0).getName();
        List<ListSelectedRow> result = new ArrayList<>();
        for (DynamicObject bill : store.records(billFormId)) {
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : bill.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, entryRows.size()); i++) {
                ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
                row.setBillNo(bill.getString("billno"));
                row.setMainOrgId(DynamicObject.toLong(bill.getRaw("org")));
                if (!entryRows.isEmpty()) {
                    row.setEntryEntityKey(entry);
                    row.setEntryPrimaryKeyValue(entryRows.get(i).getPkValue());
                }
                result.add(row);
            }
        }
        return result;
    }
}
