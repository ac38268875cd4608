/*
 * These tests cover the edit form of the om_xmftorder change bill. Opening relinks copied tree
 * rows and locks fields by each row's change type. Draw and new entry need an org and a
 * transaction type, and purchasing org and supplier cascade down the tree. Source bill numbers
 * resolve only among released orders, entry operations set the change type, and import fills
 * missing preparation times. Bill 2 is opened before each test, and open(null) starts a new bill.
 */
package kd.mmc.om.formplugin.xmftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.DataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.mmc.om.FormTestSupport;

class XOmMftOrderEditTest {

    /**
     * Key of the tree grid that holds the bill's rows.
     */
    private static final String ENTRY = "treeentryentity";

    private FormView view;

    private DataModel model;

    @BeforeEach
    void open() {
        FormTestSupport.load("src/test/resources/om_xmftorder_bill.json");
        open(2L);
    }

    /**
     * Replaces view and model together, so a test that reopens must keep using the fields, not
     * earlier local copies.
     */
    private void open(Object pk) {
        view = FormTestSupport.openBill("om_xmftorder", pk);
        model = view.getModel();
    }

    /**
     * Reads a reference field as a long; row -1 is the header, and an empty reference compares as
     * 0 in these tests.
     */
    private long id(String field, int row) {
        return DynamicObject.toLong(model.getValue(field, row));
    }

    @Test
    void openingRelinksCopiedRowsAndLocksThemByChangeType() {
        // Row 1's parent is relinked to 21 and row 0 stays a root; the statuses reset on open
        // without marking the model changed.
        assertEquals(21L, model.getValue("pid", 1));
        assertEquals(0L, id("pid", 0));
        assertEquals(List.of("C", "B", "B", "B", "A"), List.of(model.getValue("planstatus", 0), model.getValue("taskstatus", 0),
            model.getValue("kittingstatus", 0), model.getValue("pickstatus", 0), model.getValue("bizstatus", 0)));
        assertFalse(model.getDataChanged());

        // getEnable is null where the form never set a lock and false where it locked the field.
        // Row 0 locks the source number and begin time, and row 4 locks warehouse and purchasing
        // org.
        assertFalse(view.getEnable("billtype", -1));
        assertFalse(view.getEnable("srcbillno", 0));
        assertNull(view.getEnable("warehouse", 0));
        assertFalse(view.getEnable("planbegintime", 0));
        assertNull(view.getEnable("planbegintime", 1));
        assertFalse(view.getEnable("warehouse", 4));
        assertFalse(view.getEnable("purorg", 4));
        assertEquals(List.of(true, false, true, false), List.of(view.getEnable("purorg", 0), view.getEnable("supplier", 1),
            view.getEnable("supplier", 2), view.getEnable("purorg", 3)));
    }

    @Test
    void drawAndNewEntryNeedOrgAndTransactionType() {
        // The tips name each missing header field. With the org set, only the transaction type is
        // missing.
        open(null);
        assertTrue(view.getEnable("billtype", -1));
        view.invokeOperation("draw");
        view.invokeOperation("newentry");
        model.setValue("org", 100L);
        view.invokeOperation("draw");
        assertEquals(List.of("生产组织为空，生产事务类型为空，不允许选单。", "生产组织为空，生产事务类型为空，不允许增行。", "生产事务类型为空，不允许选单。"),
            view.shown("tip"));
        assertEquals(List.of("draw", "newentry", "draw"), view.shown("cancelled"));

        // On an empty new bill, choosing the type asks no confirmation, and an added row gets
        // change type A.
        model.setValue("transactiontype", 7L);
        assertTrue(view.shown("confirm").isEmpty());
        assertTrue(view.invokeOperation("newentry").isSuccess());
        assertEquals("A", model.getValue("changetype", 0));
    }

    @Test
    void purchasingOrgAndSupplierPassToChildrenNotPushed() {
        // A supplier set on row 0 reaches row 2 but not rows 1 or 3.
        model.setValue("supplier", 300L, 0);
        assertEquals(List.of(300L, 0L, 300L, 0L), List.of(id("supplier", 0), id("supplier", 1), id("supplier", 2), id("supplier", 3)));

        // A purchasing org cascades the same way and clears the supplier on rows 0 and 2.
        model.setValue("purorg", 101L, 0);
        assertEquals(List.of(101L, 0L, 101L, 0L), List.of(id("purorg", 0), id("purorg", 1), id("purorg", 2), id("purorg", 3)));
        assertEquals(0L, id("supplier", 0));
        assertEquals(0L, id("supplier", 2));
    }

    @Test
    void transactionTypeCannotBeClearedAndSwitchingItClearsTheBill() {
        // Clearing the type is refused and 7 is restored. Switching to 8 asks first: Cancel keeps
        // 7 and all five rows.
        model.setValue("transactiontype", null);
        assertEquals(List.of("生产事务类型不可清空。"), view.shown("tip"));
        assertEquals(7L, id("transactiontype", -1));

        model.setValue("transactiontype", 8L);
        view.answerConfirm(MessageBoxResult.Cancel);
        assertEquals(7L, id("transactiontype", -1));
        assertEquals(1, view.shown("confirm").size());
        assertEquals(5, model.getEntryRowCount(ENTRY));

        // Confirming clears every row, resets entryseq to -1 and locks the header-level entry
        // warehouse.
        model.setValue("transactiontype", 8L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(8L, id("transactiontype", -1));
        assertEquals(0, model.getEntryRowCount(ENTRY));
        assertEquals(-1L, model.getValue("entryseq"));
        assertFalse(view.getEnable("entrywarehouse", -1));
    }

    @Test
    void typedSourceBillNumberIsLookedUpAmongReleasedOrdersOfTheBill() {
        view.rowClick(ENTRY, 4);
        model.setValue("srcbillno", "OM001", 4);
        // The resolved id is stored as the string "1".
        assertEquals("1", model.getValue("srcbillid", 4));
        assertEquals("OM001", model.getValue("srcbillno", 4));

        // other transaction type, other org, not audited, entry planned, entry not normal, unknown
        for (String billno : new String[]{"OM004", "OM005", "OM006", "OM007", "OM008", "NOPE"}) {
            model.setValue("srcbillno", billno, 4);
            assertNull(model.getValue("srcbillid", 4), billno);
            assertNull(model.getValue("srcbillno", 4), billno);
        }

        // the changed row is looked up, not the selected one
        view.rowClick(ENTRY, 0);
        // Row 0 keeps its own source id "1" while row 4 is resolved.
        model.setValue("srcbillno", "OM003", 4);
        assertEquals("3", model.getValue("srcbillid", 4));
        assertEquals("1", model.getValue("srcbillid", 0));
    }

    @Test
    void sourceBillListFiltersLikeTheLookupAndFillsTheSelectedRow() {
        view.rowClick(ENTRY, 4);
        // The list applies the same released-order conditions as typing, plus this bill's
        // transaction type 7 and org 100.
        view.click("srcbillno");
        ListShowParameter list = (ListShowParameter) view.shown("form").get(0);
        assertEquals("om_mftorder", list.getBillFormId());
        assertEquals("[billstatus = C, treeentryentity.planstatus in [C, B], treeentryentity.bizstatus = A, isinitbill = false,"
            + " transactiontype = 7, org = 100]", list.getListFilterParameter().getQFilters().toString());

        // The order picked in the list fills both id and number on row 4, the clicked row.
        view.closeChildWithRows(3L);
        assertEquals("3", model.getValue("srcbillid", 4));
        assertEquals("OM003", model.getValue("srcbillno", 4));
    }

    @Test
    void addedRowsAreNewAndChildrenTakeTheParentSource() {
        // A row added under row 0 inherits source OM001 and id "1". A row added at the top level
        // has no source. Both are marked A.
        view.addRow(ENTRY, 0);
        view.addRow(ENTRY, -1);
        assertEquals(List.of("OM001", "1", "A"), List.of(model.getValue("srcbillno", 5), model.getValue("srcbillid", 5),
            model.getValue("changetype", 5)));
        assertNull(model.getValue("srcbillid", 6));
        assertEquals("A", model.getValue("changetype", 6));
    }

    @Test
    void clickingModifiedOrCancelledRowsLocksTheDetailAndFreesLocationsByWarehouse() {
        // Row 0 locks the material and frees the location, while row 1 locks the location.
        view.rowClick(ENTRY, 0);
        assertFalse(view.getEnable("entrymaterial", -1));
        assertTrue(view.getEnable("entrylocation", -1));
        view.rowClick(ENTRY, 1);
        assertFalse(view.getEnable("entrylocation", -1));

        int shown = view.getShown().size();
        // Clicking row 4 adds one shown item; the new row 5 adds none.
        view.rowClick(ENTRY, 4);
        assertEquals(shown + 1, view.getShown().size());
        view.addRow(ENTRY, -1);
        view.rowClick(ENTRY, 5);
        assertEquals(shown + 1, view.getShown().size());
    }

    @Test
    void entryOperationsMarkTheSelectedRowAndSaveRelocks() {
        // With no selection, cancelentry leaves row 1 at B.
        view.invokeOperation("cancelentry");
        assertEquals("B", model.getValue("changetype", 1));

        view.selectRows(ENTRY, 1);
        view.invokeOperation("cancelentry");
        assertEquals("C", model.getValue("changetype", 1));
        // After insertentry the last shown change locks only row 1's source number.
        view.invokeOperation("insertentry");
        assertEquals("A", model.getValue("changetype", 1));
        assertEquals("enable: false row 1 [srcbillno]", view.getShown().get(view.getShown().size() - 1).toString());

        // Save relocks row 2's warehouse and stores its change type C.
        assertNull(view.getEnable("warehouse", 2));
        view.invokeOperation("save");
        assertFalse(view.getEnable("warehouse", 2));
        assertEquals("C", DataStore.current().load("om_xmftorder", 2L).getDynamicObjectCollection(ENTRY).get(2).get("changetype"));
    }

    @Test
    void sourceBillLinkOpensTheOrderInView() {
        // Row 4 has no source, so its link opens nothing; only row 0's link opens an order,
        // read-only in a new tab.
        view.hyperLinkClick(ENTRY, "srcbillno", 4);
        view.hyperLinkClick(ENTRY, "srcbillno", 0);
        BillShowParameter bill = (BillShowParameter) view.shown("form").get(0);
        assertEquals(1, view.shown("form").size());
        assertEquals(List.of("om_mftorder", "1", OperationStatus.VIEW, ShowType.MainNewTabPage),
            List.of(bill.getFormId(), bill.getPkId(), bill.getStatus(), bill.getOpenStyle().getShowType()));
    }

    @Test
    void importFillsMissingPreparationTimeFromBeginTime() {
        open(null);
        // The first row has only a begin time and takes it as preparation time. The second keeps
        // its own preparation time, and the third, with neither, stays null.
        view.importData(List.<Map<String, Object>>of(JSON.parseObject("{\"billno\": \"X9\", \"treeentryentity\": [{\"planbegintime\": \"2024-05-01\"},"
            + " {\"planbegintime\": \"2024-05-01\", \"planpreparetime\": \"2024-04-20\"}, {\"qty\": 1}]}")));
        List<DynamicObject> rows = DataStore.current().written().get(0).getDynamicObjectCollection(ENTRY);
        assertEquals(rows.get(0).get("planbegintime"), rows.get(0).get("planpreparetime"));
        assertEquals("2024-04-20", DataStore.toJson(rows.get(1)).getString("planpreparetime").substring(0, 10));
        assertNull(rows.get(2).get("planpreparetime"));
    }

    @Test
    void purchasingOrgListIsSingleSelectAndSupplierWaitsForIt() {
        // The purchasing-org list allows one choice. The supplier lookup on row 4 is refused with
        // a tip until that row has a purchasing org, after which it opens bd_supplier.
        view.openF7("purorg", 0);
        view.openF7("supplier", 4);
        assertFalse(((ListShowParameter) view.shown("form").get(0)).isMultiSelect());
        assertEquals(1, view.shown("form").size());
        assertEquals(List.of("请选择采购组织。"), view.shown("tip"));

        model.setValue("purorg", 101L, 4);
        view.openF7("supplier", 4);
        assertEquals("bd_supplier", ((ListShowParameter) view.shown("form").get(1)).getBillFormId());
    }
}
