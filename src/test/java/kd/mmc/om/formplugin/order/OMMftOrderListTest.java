/*
 * Exercises the om_mftorder list. Before each test, the list fixture is loaded and the list is
 * opened with no custom params. Entries are chosen with select(bill pk, entry pk), then buttons or
 * operations run. push clicks a button and renders the newest convert form's opparam as
 * "source>target [bill/entry, ...]". cps runs cps_count and picks a plan in one go, and calculated
 * gathers the order/entry pairs of every written log. Assertions read the list's shown log by kind
 * and the store's written records.
 */
package kd.mmc.om.formplugin.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.mmc.om.FormTestSupport;

class OMMftOrderListTest {

    /**
     * Message shown when the selected entries have no component list data to push.
     */
    private static final String NO_COMPONENTS = "委外工单关联的委外组件清单无下推数据。";

    private ListView list;

    @BeforeEach
    void open() {
        FormTestSupport.load("src/test/resources/om_mftorder_list.json");
        list = FormTestSupport.openList("om_mftorder", Map.of());
    }

    private FormShowParameter form(int index) {
        return (FormShowParameter) list.shown("form").get(index);
    }

    private String push(String item) {
        list.clickItem(item);
        // Reads the most recently opened form, so each call sees the form its own click opened;
        // entries 5011 and 5012 of bill 501 render as [501/5011, 501/5012].
        JSONObject param = JSON.parseObject((String) form(list.shown("form").size() - 1).getCustomParam("opparam"));
        return param.getString("sourceEntityNumber") + ">" + param.getString("targetEntityNumber") + " "
            + param.getJSONArray("selectedRows").stream().map(row -> ((JSONObject) row).getString("primaryKeyValue") + "/"
            + ((JSONObject) row).getString("entryPrimaryKeyValue")).toList();
    }

    private void cps(long plan) {
        list.invokeOperation("cps_count");
        // Closes the plan list with that plan pk straight away; a confirm may still be pending
        // afterwards.
        list.closeChildWithRows(plan);
    }

    private List<String> calculated() {
        // Sorting makes the result independent of the order in which logs and rows were written.
        return DataStore.current().written().stream().flatMap(log -> log.getDynamicObjectCollection("entryentity").stream())
            .map(row -> row.get("orderid") + "/" + row.get("orderentryid")).sorted().toList();
    }

    @Test
    void statusOperationsReloadTheList() {
        // Saves bill MO-004 with id 1004 so that a reload can be seen to pick it up.
        DataStore.current().save(DataStore.current().fromJson("om_mftorder", Map.of("id", 1004L, "billno", "MO-004")));
        for (String key : new String[]{"invalid", "planconfirm", "transmit", "untransmit", "beginwork", "unbeginwork", "endwork",
            "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial", "ordersplitom", "cps_count"}) {
            list.invokeOperation(key);
        }
        // Of the 15 operations run, 13 reload the list.
        assertEquals(13, list.shown("refreshed").size());
        // The first reload already ends with MO-004 after MO-003, so the list was read again from
        // the store.
        assertTrue(list.shown("refreshed").get(0).toString().endsWith("MO-003(1003), MO-004(1004)]"));
    }

    @Test
    void pushWithoutSelectionAsksForRows() {
        for (String item : new String[]{"ompushpick", "ompushreturn", "ompushtrans", "ompushreq", "ompushreceive", "ompushomcmplin"}) {
            list.clickItem(item);
        }
        // With nothing selected, all six push buttons ask for data and open no form.
        assertEquals(6, list.shown("message").stream().filter("请选择要执行的数据。"::equals).count());
        assertTrue(list.shown("form").isEmpty());
    }

    @Test
    void pushOpensTheConvertFormForTheComponentsOfTheSelectedEntries() {
        // Entry 11 of bill 1001 maps to entries 5011 and 5012 of component list 501; all four
        // component pushes send both, each to its own target.
        list.select(1001L, 11L);
        assertEquals("om_componentlist>im_pickbill [501/5011, 501/5012]", push("ompushpick"));
        assertEquals("om_componentlist>im_returnbill [501/5011, 501/5012]", push("ompushreturn"));
        assertEquals("om_componentlist>im_transbill [501/5011, 501/5012]", push("ompushtrans"));
        assertEquals("om_componentlist>im_pickreqbill [501/5011, 501/5012]", push("ompushreq"));
        // Form 0 is the convert form from the first push, opened modally.
        assertEquals("mft_botp_convertop", form(0).getFormId());
        assertEquals(ShowType.Modal, form(0).getOpenStyle().getShowType());
    }

    @Test
    void receiptPushesThePurchaseOrderEntriesOfTheSelectedEntries() {
        list.select(1001L, 11L);
        list.select(1001L, 12L);
        // Entries 11 and 12 are both selected, yet only purchase order entry 6011 of order 601 is
        // pushed.
        assertEquals("pm_purorderbill>im_receiptbill [601/6011]", push("ompushreceive"));
        assertEquals("pm_purorderbill>im_omcmplinbill [601/6011]", push("ompushomcmplin"));
    }

    @Test
    void pushChecksEverySelectedEntryFirst() {
        list.select(1001L, 13L);
        list.select(1002L, 21L);
        list.select(1002L, 22L);
        for (String item : new String[]{"ompushpick", "ompushreturn", "ompushreq", "ompushtrans"}) {
            list.clickItem(item);
        }
        // One message per button lists every failing entry with one-based rows: entry 13 fails
        // only the plan status, entry 21 fails all three checks, and entry 22 does not appear.
        String failures = " 委外工单MO-001第3行:计划状态不为“下达”。\n委外工单MO-002第1行:产品类型不为主产品;业务状态不为“正常”;计划状态不为“下达”。\n";
        assertEquals(List.of("委外工单领料失败。" + failures, "委外工单领料失败。" + failures, "委外工单领料申请失败。" + failures,
            "委外工单调拨失败。" + failures), list.shown("message"));

        // On a fresh list, bill 1003 selected without an entry pk fails before any form opens.
        list = FormTestSupport.openList("om_mftorder", Map.of());
        list.select(1003L, null);
        list.clickItem("ompushpick");
        assertEquals(List.of("委外工单领料失败。 无法获取单据分录的主键，请检查列表数据的准确性。"), list.shown("message"));
        assertTrue(list.shown("form").isEmpty());
    }

    @Test
    void entriesWithoutDownstreamDataPushNothing() {
        list.select(1001L, 12L);
        for (String item : new String[]{"ompushpick", "ompushtrans", "ompushreq", "ompushreceive"}) {
            list.clickItem(item);
        }
        // Entry 12 has no components and no purchase orders, so each button stops with a message.
        assertEquals(List.of(NO_COMPONENTS, NO_COMPONENTS, NO_COMPONENTS, "委外工单下游无采购订单数据。"), list.shown("message"));
        assertTrue(list.shown("form").isEmpty());
    }

    @Test
    void splitOpensWithTheSelectedEntriesAndTheOrgOfTheFirst() {
        list.select(1001L, 11L);
        list.select(1002L, 22L);
        assertTrue(list.invokeOperation("ordersplitom").isSuccess());
        assertEquals("om_ordersplit", form(0).getFormId());
        // billSelectRowList lists both entry pks as [11,22], while mainOrgId 200 is the org of the
        // first selected entry.
        assertEquals(Map.of("isFromMftOrderBill", "true", "billSelectRowList", "[11,22]", "mainOrgId", 200L), form(0).getCustomParams());
    }

    @Test
    void splitWithoutSelectionTakesTheCurrentOrg() {
        list.invokeOperation("ordersplitom");
        // With no selection, billSelectRowList is an empty string and mainOrgId is the current org
        // 100 from the fixture.
        assertEquals(Map.of("isFromMftOrderBill", "true", "billSelectRowList", "", "mainOrgId", 100L), form(0).getCustomParams());
    }

    @Test
    void completeSetCheckRunsOnTheSelectedEntries() {
        list.select(1001L, 11L);
        list.select(1001L, 12L);
        cps(901L);
        ListShowParameter plans = (ListShowParameter) form(0);
        assertEquals("mrp_cps_planpro", plans.getBillFormId());
        assertEquals("[status = C, enable = 1]", plans.getListFilterParameter().getQFilters().toString());
        // Plan 901 over entries 11 and 12 writes one log with rows 1001/11 and 1001/12, and form 1
        // opens that log.
        assertEquals(List.of("1001/11", "1001/12"), calculated());
        assertEquals(901L, DataStore.current().written().get(0).get("planpro"));
        BillShowParameter log = (BillShowParameter) form(1);
        assertEquals("mrp_cps_calc_log", log.getFormId());
        assertEquals(DataStore.current().written().get(0).getPkValue(), log.getPkId());
    }

    @Test
    void completeSetCheckAsksBeforeLeavingOutOrdersWithFailingEntries() {
        list.select(1001L, 11L);
        list.select(1001L, 13L);
        list.select(1002L, 22L);
        cps(901L);
        // Entry 13 fails plan 901, which marks bill MO-001 as failing; answering No writes
        // nothing.
        list.answerConfirm(MessageBoxResult.No);
        assertTrue(DataStore.current().written().isEmpty());
        cps(901L);
        // Answering Yes on the second try calculates only 1002/22, leaving out all of MO-001,
        // including entry 11.
        list.answerConfirm(MessageBoxResult.Yes);
        // The question counts bills, not entries: 2 bills selected, 1 failing.
        String question = "选中2条单据，有1条不符合齐套分析方案条件，单据编号为[MO-001]。是否继续计算？ [YesNo, startCPSConfirm]";
        assertEquals(List.of(question, question), list.shown("confirm"));
        assertEquals(List.of("1002/22"), calculated());
        // Form 0 and form 1 are the two plan lists, so the log opens as form 2.
        assertEquals("mrp_cps_calc_log", form(2).getFormId());
    }

    @Test
    void completeSetCheckStopsWithoutUsableData() {
        list.select(1002L, 21L);
        list.invokeOperation("cps_count");
        // Closing without a plan produces no tip or error.
        list.closeChild(null);
        // Entry 21 fails plan 901's data source conditions, which gives the tip; plan 902 (CPS-02)
        // lacks work orders, which gives the first error.
        cps(901L);
        cps(902L);
        // Bill 1003 has no entry pk, so the last calculation stops with the second error.
        list.select(1003L, null);
        cps(901L);
        assertEquals(List.of("当前选中的工单数据均不符合齐套分析方案的数据源条件。"), list.shown("tip"));
        assertEquals(List.of("您指定的齐套分析方案【CPS-02】中的供应参数数据源配置不包括委外工单。", "无法获取单据分录的主键，请检查列表数据显示的准确性。"),
            list.shown("error"));
        assertTrue(DataStore.current().written().isEmpty());
        // Each of the four cps_count runs opened a plan list, and no log form opened.
        assertEquals(4, list.shown("form").size());
    }
}
