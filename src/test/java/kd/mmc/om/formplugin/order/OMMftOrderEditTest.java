/*
 * Exercises the om_mftorder bill form. Before each test, the fixture is loaded and bill 1 is
 * opened. Each test then performs view actions and checks what the view logged under each kind
 * (message, tip, form, operation, cancelled, error) and what the store wrote. Push buttons are
 * checked through the mft_botp_convertop form they open, whose opparam custom param holds the
 * conversion parameter as JSON text, decoded by convertParam and entryPks. The other tests cover
 * split, the cps_count plan choice and calculation log, row copying on addRow, purchase org and
 * supplier propagation, quantity sums and import.
 */
package kd.mmc.om.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.mmc.om.FormTestSupport;

class OMMftOrderEditTest {

    /**
     * Key of the tree entry grid that selectRows and addRow act on.
     */
    private static final String TREE = "treeentryentity";

    private FormView view;

    /**
     * Reloading resets the store, user and org before every test, so records written by one test
     * never reach another, and shown-log indices start at 0.
     */
    @BeforeEach
    void open() {
        FormTestSupport.load("src/test/resources/om_mftorder_bill.json");
        view = FormTestSupport.openBill("om_mftorder", 1L);
    }

    @Test
    void pushFromComponentListOpensConvertWithTheComponentEntries() {
        view.selectRows(TREE, 0);
        view.clickItem("ompushpick");
        JSONObject param = convertParam(0);
        assertEquals("om_componentlist", param.getString("sourceEntityNumber"));
        assertEquals("im_pickbill", param.getString("targetEntityNumber"));
        // Row 0's component list contributes two entries, 501 and 502, both pushed.
        assertEquals(List.of(501, 502), entryPks(param));
        assertEquals(ShowType.Modal, form(0).getOpenStyle().getShowType());
    }

    @Test
    void eachComponentPushOpensItsTargetAndNamesItsFailure() {
        // Each triple holds a button key, the expected target bill and the failure word in its
        // message; pick and return share the same wording.
        String[][] keys = {{"ompushpick", "im_pickbill", "领料失败"}, {"ompushreturn", "im_returnbill", "领料失败"},
            {"ompushtrans", "im_transbill", "调拨失败"}, {"ompushreq", "im_pickreqbill", "领料申请失败"}};
        for (String[] key : keys) {
            // Each key is clicked twice: row 0 alone succeeds and opens a convert form, then rows
            // 0 and 2 fail on row 2, so form i and message i both belong to key i.
            view.selectRows(TREE, 0);
            view.clickItem(key[0]);
            view.selectRows(TREE, 0, 2);
            view.clickItem(key[0]);
        }
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i][1], convertParam(i).getString("targetEntityNumber"));
            // Row index 2 is reported one-based as 第[3]行, with every failed check joined by
            // semicolons.
            assertEquals("委外工单" + keys[i][2] + "。 委外工单： MO-001 第[3]行，产品类型不为主产品;业务状态不为“正常”;计划状态不为“下达”。\n",
                view.shown("message").get(i));
        }
    }

    @Test
    void pushNeedsSelectedRowsAndDataToPush() {
        // With nothing selected, both the component push and the purchase order push answer 未选中分录.
        view.clickItem("ompushpick");
        view.clickItem("ompushreceive");
        // Row 1 has neither components nor purchase orders, so each of the next three buttons
        // stops with its own message; the pick and trans wordings differ, as the expected list
        // shows.
        view.selectRows(TREE, 1);
        view.clickItem("ompushpick");
        view.clickItem("ompushtrans");
        view.clickItem("ompushomcmplin");
        assertEquals(List.of("未选中分录", "未选中分录", "委外工单MO-001关联的委外组件清单无下推数据。",
            "委外工单关联的委外组件清单中没有需要下推的数据。", "委外工单MO-001下游无采购订单数据。"), view.shown("message"));
        assertTrue(view.shown("form").isEmpty());
    }

    @Test
    void pushReceiptSelectsThePurchaseOrderEntriesOfTheRows() {
        view.selectRows(TREE, 0);
        view.clickItem("ompushomcmplin");
        JSONObject param = convertParam(0);
        assertEquals("pm_purorderbill", param.getString("sourceEntityNumber"));
        assertEquals("im_omcmplinbill", param.getString("targetEntityNumber"));
        assertEquals(List.of(601), entryPks(param));
        // primaryKeyValue holds the purchase order id, and entryPrimaryKeyValue the entry id.
        assertEquals(600, param.getJSONArray("selectedRows").getJSONObject(0).getIntValue("primaryKeyValue"));
    }

    @Test
    void splitPassesTheSelectedEntriesToTheSplitForm() {
        // Split with no selection fails, shows a tip and logs the operation as cancelled.
        assertFalse(view.invokeOperation("ordersplitom").isSuccess());
        assertEquals(List.of("没有选中产品信息。"), view.shown("tip"));
        assertEquals(List.of("ordersplitom"), view.shown("cancelled"));

        view.selectRows(TREE, 0, 1);
        view.invokeOperation("ordersplitom");
        assertTrue(view.shown("operation").get(0).toString().contains("billSelectRowList=[11,12], isFromMftOrderBill=true"));
        assertEquals("om_ordersplit", form(0).getFormId());
        // Entry ids 11 and 12 of rows 0 and 1 reach the split form as the text [11,12], next to
        // mainOrgId 100 and the flag as the string "true".
        assertEquals(Map.of("isFromMftOrderBill", "true", "billSelectRowList", "[11,12]", "mainOrgId", 100L), form(0).getCustomParams());
    }

    @Test
    void donothingOperationsGetTheSelectedRows() {
        view.selectRows(TREE, 0, 2);
        view.invokeOperation("cps_count");
        view.invokeOperation("save");
        // The cps_count option lists billno,entryid pairs, each ended by @@@ (rows 0 and 2 give
        // MO-001,11@@@MO-001,13@@@), while save gets an empty option.
        assertEquals(List.of("cps_count {operateOption=MO-001,11@@@MO-001,13@@@}", "save {operateOption=}"), view.shown("operation"));
    }

    @Test
    void childRowCopiesFromTheFirstSelectedRow() {
        view.selectRows(TREE, 0);
        view.addRow(TREE, 2);
        // A child added under row 2 with row 0 selected takes supplier 300, purorg 110 and
        // producedept 400 from row 0 and is read back at index 4.
        assertEquals(List.of(300L, 110L, 400L), refs(4));
    }

    @Test
    void topLevelRowsAndRowsAddedWithoutSelectionCopyNothing() {
        // The first row is added with nothing selected and the second is top-level, so neither
        // copies any reference.
        view.addRow(TREE, 0);
        view.selectRows(TREE, 0);
        view.addRow(TREE, -1);
        assertEquals(List.of(0L, 0L, 0L), refs(4));
        assertEquals(List.of(0L, 0L, 0L), refs(5));
    }

    @Test
    void purOrgListIsSingleSelectAndSupplierNeedsAPurOrg() {
        view.openF7("purorg", 0);
        view.openF7("supplier", 2);
        view.openF7("supplier", 0);
        // The purorg list allows a single pick; the supplier on row 2 opens bd_supplier, while the
        // supplier on row 0 has no purchase org and only tips, so two forms open in all.
        assertFalse(((ListShowParameter) form(0)).isMultiSelect());
        assertEquals("bd_supplier", ((ListShowParameter) form(1)).getBillFormId());
        assertEquals(2, view.shown("form").size());
        assertEquals(List.of("请选择采购组织。"), view.shown("tip"));
    }

    @Test
    void purOrgAndSupplierReachTheDirectChildren() {
        // Setting purorg 120 on row 0 clears its supplier and reaches row 1, a direct child, but
        // not row 3, which keeps 300/110.
        view.getModel().setValue("purorg", 120L, 0);
        assertEquals(List.of(0L, 120L), List.of(id("supplier", 0), id("purorg", 0)));
        assertEquals(List.of(0L, 120L), List.of(id("supplier", 1), id("purorg", 1)));
        assertEquals(List.of(300L, 110L), List.of(id("supplier", 3), id("purorg", 3)));

        // Supplier 301 likewise reaches row 1 only; row 3 keeps 300 and row 2 stays 0.
        view.getModel().setValue("supplier", 301L, 0);
        assertEquals(301L, id("supplier", 1));
        assertEquals(300L, id("supplier", 3));
        assertEquals(0L, id("supplier", 2));
    }

    @Test
    void initialBillSumsTheHeaderQuantitiesIntoTheSelectedRow() {
        // Bill 2 is the bill on which header quantities are summed; the next test shows bill 1 and
        // a status-B bill leaving them alone.
        view = FormTestSupport.openBill("om_mftorder", 2L);
        view.selectRows(TREE, 1);
        set("entryquainwaqty", 8, "entryunquainwaqty", 1, "entryscrinwaqty", 1);
        assertEquals(new BigDecimal(10), view.getModel().getValue("entrystockqty"));
        assertEquals(List.of("8", "1", "1", "10", "10", "10"), row(1, "quainwaqty", "unquainwaqty", "scrinwaqty", "stockqty", "purauditqty", "purpushqty"));

        set("entryqualifiedqty", 7, "entryacceptqty", 1, "entryworkwasteqty", 1, "entrymtlcostqty", 1, "entryreworkqty", 0, "entryrepairqty", 0);
        // rptqty and reportqty sum the six report quantities, 7+1+1+1+0+0 = 10, and scrapqty comes
        // to 2.
        assertEquals(List.of("10", "10", "2"), List.of(header("entryrptqty"), header("entryreportqty"), header("entryscrapqty")));
        assertEquals(List.of("7", "1", "1", "1", "0", "0", "10", "10", "2"),
            row(1, "qualifiedqty", "acceptqty", "workwasteqty", "mtlcostqty", "reworkqty", "repairqty", "rptqty", "reportqty", "scrapqty"));
        // Row 0 was not selected, so its fields stay null.
        assertEquals(List.of("null", "null"), row(0, "stockqty", "rptqty"));
    }

    @Test
    void quantitiesAreSummedOnlyOnAnInitialBillInStatusA() {
        view.selectRows(TREE, 0);
        set("entryquainwaqty", 8, "entrymtlcostqty", 1);
        // Keeps the first view so that both views can be checked after view is replaced.
        FormView saved = view;
        view = FormTestSupport.openBill("om_mftorder", 2L);
        view.selectRows(TREE, 0);
        set("billstatus", "B", "entryquainwaqty", 8, "entrymtlcostqty", 1);
        for (FormView form : List.of(saved, view)) {
            assertNull(form.getModel().getValue("entrystockqty"));
            assertNull(form.getModel().getValue("entryrptqty"));
            assertNull(form.getModel().getValue("quainwaqty", 0));
        }
    }

    @Test
    void importSetsAuditedAndPushedQuantitiesOfEachBill() {
        // A new bill imports two bills; each entry's purauditqty and purpushqty equal its three
        // inward quantities summed, so 5+2+1 = 8, 3 alone stays 3 and 4 alone stays 4.
        view = FormTestSupport.openBill("om_mftorder", null);
        view.importData(List.<Map<String, Object>>of(JSON.parseObject("{billno:'I1',treeentryentity:[{quainwaqty:5,unquainwaqty:2,scrinwaqty:1},{quainwaqty:3}]}"),
            JSON.parseObject("{billno:'I2',treeentryentity:[{scrinwaqty:4}]}")));
        // Written bills come back in import order, so I1's two entries precede I2's one.
        List<String> qty = DataStore.current().written().stream().flatMap(bill -> bill.getDynamicObjectCollection(TREE).stream())
            .map(e -> e.getBigDecimal("purauditqty") + "/" + e.getBigDecimal("purpushqty")).toList();
        assertEquals(List.of("8/8", "3/3", "4/4"), qty);
    }

    @Test
    void completeSetCheckRunsOnThePlanChosenAndOpensTheLog() {
        view.selectRows(TREE, 0, 1);
        view.invokeOperation("cps_count");
        ListShowParameter list = (ListShowParameter) form(0);
        assertEquals("mrp_cps_planpro", list.getBillFormId());
        // cps_count first opens the mrp_cps_planpro list filtered to status C and enable 1.
        assertEquals("[status = C, enable = 1]", list.getListFilterParameter().getQFilters().toString());

        // Choosing plan 900 writes a calculation log with one row per selected entry, then opens
        // that log for viewing in a main new tab.
        view.closeChildWithRows(900L);
        DynamicObject log = DataStore.current().written().get(0);
        assertEquals("mrp_cps_calc_log", log.getDataEntityType().getName());
        assertEquals(List.of(900L, "om_mftorder"), List.of(log.getRaw("planpro"), log.getRaw("entity")));
        assertEquals(List.of("1/11", "1/12"), log.getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getLong("orderid") + "/" + r.getLong("orderentryid")).toList());
        BillShowParameter shown = (BillShowParameter) form(1);
        assertEquals(List.of("mrp_cps_calc_log", log.getPkValue(), ShowType.MainNewTabPage, OperationStatus.VIEW),
            List.of(shown.getFormId(), shown.getPkId(), shown.getOpenStyle().getShowType(), shown.getStatus()));
    }

    @Test
    void completeSetCheckNeedsAnOrderSourceCoveringTheChosenRows() {
        view.invokeOperation("cps_count");
        // Closing the plan list without a plan produces neither an error nor a tip.
        view.closeChild(null);
        // Plan 910 (CPS-02) has no work-order data source, which gives the error.
        view.closeChildWithRows(910L);
        // Plan 900 with no selection gives the first tip; rows 0 and 2 give the second.
        view.closeChildWithRows(900L);
        view.selectRows(TREE, 0, 2);
        view.closeChildWithRows(900L);
        assertEquals(List.of("您指定的齐套分析方案【CPS-02】中的供应参数数据源配置不包括委外工单。"), view.shown("error"));
        assertEquals(List.of("当前选中的工单数据均不符合齐套分析方案的数据源条件。", "当前选中的工单数据均不符合齐套分析方案的数据源条件。"), view.shown("tip"));
        // Only the one plan list opened, and no log was written.
        assertEquals(1, view.shown("form").size());
        assertTrue(DataStore.current().written().isEmpty());
    }

    /**
     * Sets header field/value pairs in order, which matters because the sums read the values set
     * earlier; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private void set(Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            view.getModel().setValue((String) pairs[i], pairs[i + 1]);
        }
    }

    private String header(String field) {
        // String.valueOf turns a null value into "null", which the assertions compare against.
        return String.valueOf(view.getModel().getValue(field));
    }

    private List<String> row(int row, String... fields) {
        // Reads each field of the given row as text, so a quantity compares as "10" and an empty
        // one as "null".
        return List.of(fields).stream().map(f -> String.valueOf(view.getModel().getValue(f, row))).toList();
    }

    private long id(String field, int row) {
        // An empty reference reads as 0 in these assertions.
        return DynamicObject.toLong(view.getModel().getValue(field, row));
    }

    private List<Long> refs(int row) {
        // Supplier, purchase org and producing department ids of one row, in that order.
        return List.of(id("supplier", row), id("purorg", row), id("producedept", row));
    }

    private FormShowParameter form(int index) {
        // Indexes the forms opened so far in the current test, in order.
        return (FormShowParameter) view.shown("form").get(index);
    }

    private JSONObject convertParam(int index) {
        // Fails unless that form is the convert form, then parses the JSON text stored in opparam.
        assertEquals("mft_botp_convertop", form(index).getFormId());
        return JSON.parseObject((String) form(index).getCustomParam("opparam"));
    }

    private static List<Object> entryPks(JSONObject param) {
        // fastjson parses small numbers as Integer, which is why the expected lists use int values
        // such as 501.
        return param.getJSONArray("selectedRows").stream().map(r -> ((JSONObject) r).get("entryPrimaryKeyValue")).toList();
    }
}
