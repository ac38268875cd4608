/*
 * These tests cover the quota push-order form. Opening the form takes a quota scheme, a source
 * entity and source entry ids, and builds result rows that split each entry's quantity across
 * suppliers by rank; generateorder then pushes orders from the selected rows. load runs before
 * every test, so each test starts from the fixture file. open keeps the opened form in view, row
 * and line flatten entry rows into comma-joined strings, and the assertions check both what the
 * view showed and what the data store wrote.
 */
package kd.mmc.om.formplugin.quota;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.mmc.om.FormTestSupport;

class MftQuotaPushOrderPluginTest {

    /**
     * Key of the result grid that row reads from and selectRows targets.
     */
    private static final String ENTRY = "resultentryentity";

    /**
     * Supplier and three quantity columns, appended after other field names so several assertions
     * compare the same four values in this order.
     */
    private static final String QTYS = "resultsupplier,quotaqty,baseqty,auxqty";

    /**
     * Holds only the most recently opened form, so row always reads the last one that open
     * returned.
     */
    private FormView view;

    @BeforeEach
    void load() {
        FormTestSupport.load("src/test/resources/om_quotapushorder.json");
    }

    /**
     * Map.of and List.of reject nulls, so entity and every entry id must be non-null, or the test
     * fails before the form opens.
     */
    private FormView open(long scheme, String entity, Long... entryIds) {
        view = FormTestSupport.openForm("om_quotapushorder",
            Map.of("entryid", List.of(entryIds), "quotascheme", scheme, "entityid", entity));
        return view;
    }

    /**
     * Shortcut used by most tests: scheme 5 on pm_outapplybill with the given entries.
     */
    private FormView open(Long... entryIds) {
        return open(5L, "pm_outapplybill", entryIds);
    }

    /**
     * Each field is looked up in the JSON form of the object and passed through String.valueOf, so
     * an absent field shows as "null" and the comparison still catches it; supplier 300 with qty 5
     * gives "300,5".
     */
    private static String line(DynamicObject object, String fields) {
        JSONObject json = DataStore.toJson(object);
        return Arrays.stream(fields.split(",")).map(field -> String.valueOf(json.get(field))).collect(Collectors.joining(","));
    }

    private String row(int row, String fields) {
        return line(view.getModel().getEntryRowEntity(ENTRY, row), fields);
    }

    /**
     * Records saved to the data store, which the tests read to see what a push produced.
     */
    private List<DynamicObject> written() {
        return DataStore.current().written();
    }

    @Test
    void openingSharesTheRemainingQtyBySupplierAndRank() {
        // In this fixture the expected base and aux quantities are ten and twenty times the quota
        // quantity: 5 gives 50,100, 2.8 gives 28,56 and 7 gives 70,140.
        open(71L);
        assertEquals(List.of("labelap: 根据配额计算，选中的1行申请单分录中有1行被拆分为3行。"), view.shown("text"));
        assertEquals("1,80,300,60,5,4.2,50,100,91,90,92,25,40,6,70,71", row(0, "supplyrank,resultmaterial,resultsupplier,quotarate,"
            + "quotaqty,allotqty,baseqty,auxqty,resultunit,baseunit,auxunit,packagebatchqty,purquotanum,quotacalrule,srcbillid,srcbillentryid"));
        assertEquals("1,301,2.8,28,56", row(1, "supplyrank," + QTYS));
        assertEquals("2,302,7,70,140", row(2, "supplyrank," + QTYS));
    }

    @Test
    void entryWithoutMaterialMasterMatchesByItsMaterialsMaster() {
        // Assumes at least one pm_outapplybill record; the first entry loses its materialmasterid,
        // yet row 0 still matches supplier 300 with quantity 5.
        DataStore.current().records("pm_outapplybill").iterator().next().getDynamicObjectCollection("billentry").get(0)
            .set("materialmasterid", null);
        open(71L);
        assertEquals("1,300,5,50,100", row(0, "supplyrank," + QTYS));
    }

    @Test
    void operationsNeedAnOrderDate() {
        open(71L);
        // Clearing the order date must make generateorder show a tip and be cancelled, with
        // nothing written.
        view.getModel().setValue("biztime", null);
        view.selectRows(ENTRY, 0);
        view.invokeOperation("generateorder");
        assertEquals(List.of("请选择订单日期。"), view.shown("tip"));
        assertEquals(List.of("generateorder"), view.shown("cancelled"));
        assertTrue(written().isEmpty());
    }

    @Test
    void editingQuotaQtyRecomputesBaseQtyAndAuxQtyOnlyForDirectionAOrC() {
        open(71L, 72L);
        // Row 1 keeps the ten and twenty ratio (5 gives 50,100), while row 3 expects 4 and 24 for
        // quantity 4.
        view.getModel().setValue("quotaqty", 5, 1);
        view.getModel().setValue("quotaqty", 4, 3);
        assertEquals("301,5,50,100", row(1, QTYS));
        assertEquals("301,4,4,24", row(3, QTYS));
    }

    @Test
    void generateOrderPushesOneOrderPerSupplierAndReturns() {
        open(71L);
        // Rows 0 and 1 now both hold 5, and each has its own supplier (300 and 301), so two orders
        // come back in row order; successlist must list their keys in that same order.
        view.getModel().setValue("quotaqty", 5, 1);
        view.selectRows(ENTRY, 0, 1);
        view.invokeOperation("generateorder");
        List<DynamicObject> orders = written();
        assertEquals(2, orders.size());
        assertEquals("pm_om_purorderbill", orders.get(0).getDataEntityType().getName());
        String fields = "supplier,qty,baseqty,auxqty,srcbillid,srcbillentryid";
        assertEquals("300,5,50,100,70,71", line(orders.get(0).getDynamicObjectCollection("billentry").get(0), fields));
        assertEquals("301,5,50,100,70,71", line(orders.get(1).getDynamicObjectCollection("billentry").get(0), fields));
        Map<?, ?> returned = (Map<?, ?>) view.shown("returned").get(0);
        assertEquals(orders.stream().map(DynamicObject::getPkValue).toList(), returned.get("successlist"));
        assertEquals(view.getModel().getValue("biztime"), returned.get("biztime"));
        assertEquals(List.of("om_quotapushorder"), view.shown("closed"));
    }

    @Test
    void openingStopsWithATipWhenNoQuotaCanBeShared() {
        // Three refusals: an unknown scheme, scheme 7 whose matching condition names a field that
        // pm_outapplybill lacks, and entry 73 with no quota definition; the last form opened has
        // no rows.
        assertEquals(List.of("未找到配额应用方案，或匹配条件为空。"), open(999L, "pm_outapplybill", 71L).shown("tip"));
        assertEquals(List.of("配额应用方案匹配条件中，“工序”在单据中不存在，请检查配额应用方案配置。"),
            open(7L, "pm_outapplybill", 71L).shown("tip"));
        assertEquals(List.of("所选数据分录73未匹配到配额定义；"), open(73L).shown("tip"));
        assertEquals(0, view.getModel().getEntryRowCount(ENTRY));
    }

    @Test
    void entriesGetRowsFromTheirOwnQuotaAndUnmatchedOnesNone() {
        // Entry 73 is dropped without a tip. The three rows for 71 come before the row for 72,
        // even though 71 was passed last.
        open(73L, 72L, 71L);
        assertTrue(view.shown("tip").isEmpty());
        assertEquals(4, view.getModel().getEntryRowCount(ENTRY));
        assertEquals(List.of("71", "71", "71", "72"), IntStream.range(0, 4).mapToObj(i -> row(i, "srcbillentryid")).toList());
        assertEquals("81,41,301,8,8,24", row(3, "resultmaterial,purquotanum," + QTYS));
    }

    @Test
    void purchaseApplyEntriesMatchByProcedureAndPushMftOrders() {
        // Scheme 7 does match purchase apply entries; the pushed om_mftorder carries its lines in
        // treeentryentity.
        open(7L, "pm_purapplybill", 61L);
        view.selectRows(ENTRY, 0);
        view.invokeOperation("generateorder");
        DynamicObject order = written().get(0);
        assertEquals("om_mftorder", order.getDataEntityType().getName());
        assertEquals("301,6,60,61", line(order.getDynamicObjectCollection("treeentryentity").get(0), "supplier,qty,srcbillid,srcbillentryid"));
        assertEquals(List.of("om_quotapushorder"), view.shown("closed"));
    }

    @Test
    void nothingSelectedOrAZeroQuotaQtyOnASelectedRowPushesNothing() {
        open(71L);
        // With no row selected the first tip appears; then a zero quota on selected row 2 blocks
        // the whole push, not just that row.
        view.invokeOperation("generateorder");
        view.getModel().setValue("quotaqty", 0, 2);
        view.selectRows(ENTRY, 0, 2);
        view.invokeOperation("generateorder");
        assertEquals(List.of("请选择行", "请填写“配额数量”。"), view.shown("tip"));
        assertTrue(written().isEmpty());
        assertTrue(view.shown("closed").isEmpty());
        // Zeroing an unselected row does not block: only row 1 is pushed, the tip count stays at
        // 2, and the order goes to supplier 301.
        view.getModel().setValue("quotaqty", 0, 0);
        view.selectRows(ENTRY, 1);
        view.invokeOperation("generateorder");
        assertEquals(2, view.shown("tip").size());
        assertEquals("301", line(written().get(0).getDynamicObjectCollection("billentry").get(0), "supplier"));
    }

    @Test
    void aFailedPushShowsItsMessageAndKeepsTheFormOpen() {
        open(71L);
        // Only row 1 points at a missing source entry, so its push fails while row 0's order is
        // still written; the error keeps the form open with no return value.
        view.getModel().setValue("srcbillentryid", 999L, 1);
        view.selectRows(ENTRY, 0, 1);
        view.invokeOperation("generateorder");
        assertEquals(List.of("所选数据下推源单pm_outapplybill分录999不存在。"), view.shown("error"));
        assertTrue(view.shown("returned").isEmpty() && view.shown("closed").isEmpty());
        assertEquals(1, written().size());
    }
}
