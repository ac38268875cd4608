/*
 * These tests cover the tblshowchangelog button on order bills and lists and the om_xmftorderlog
 * list it opens. From a bill, the log filter uses the org, the bill id and the sequence numbers of
 * the selected rows. From a list, it uses the selected entry ids. The allowed orgs travel in the
 * useorgIdFilter custom parameter, which the log list turns into its org preset. The view
 * permission is checked before the selection, and logs runs each built filter against the fixture
 * store to prove it picks the expected records.
 */
package kd.mmc.om.formplugin.xmftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.mmc.om.FormTestSupport;

class XOmMftOrderChangeLogTest {

    private static final String ITEM = "tblshowchangelog";

    @BeforeEach
    void load() {
        FormTestSupport.load("src/test/resources/om_xmftorderlog.json");
    }

    /**
     * Asserts exactly one shown form: a bos_list over om_xmftorderlog opened in a new main tab.
     */
    private static ListShowParameter logList(FormView view) {
        List<Object> forms = view.shown("form");
        assertEquals(1, forms.size());
        ListShowParameter list = (ListShowParameter) forms.get(0);
        assertEquals("bos_list", list.getFormId());
        assertEquals("om_xmftorderlog", list.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, list.getOpenStyle().getShowType());
        return list;
    }

    /**
     * Applies the list's QFilters to the store, so a test checks which logs they select, not just
     * how the filter prints.
     */
    private static List<Object> logs(ListShowParameter list) {
        return DataStore.current().find("om_xmftorderlog", list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))
            .stream().map(DynamicObject::getPkValue).toList();
    }

    /**
     * Opens the log list itself with the given custom parameters and returns its preset filters as
     * text.
     */
    private static String filters(Map<String, Object> params) {
        return FormTestSupport.openList("om_xmftorderlog", params).shown("filters").toString();
    }

    @Test
    void orderShowsTheLogOfItsSelectedRowsInItsOrg() {
        FormView view = FormTestSupport.openBill("om_mftorder", 1000L);
        // Clicking with no rows selected gives a tip; selecting rows 0 and 2 yields sequence
        // numbers 1 and 3, which are row index plus one.
        view.clickItem(ITEM);
        assertEquals(List.of("没有选中产品信息。"), view.shown("tip"));
        view.selectRows("treeentryentity", 0, 2);
        view.clickItem(ITEM);
        ListShowParameter list = logList(view);
        assertEquals("[org = 100, srcbillid = 1000, srcbillentryseq in [1, 3]]", list.getListFilterParameter().getQFilters().toString());
        assertEquals(List.of(9001L, 9003L), logs(list));
        // From a bill the org goes in as the string "100", whereas a list passes the number 100.
        assertEquals(List.of("100"), list.getCustomParam("useorgIdFilter"));
        assertEquals("[[org.name [100]]]", FormFactory.open(list).shown("filters").toString());
    }

    @Test
    void xOrderShowsTheLogByItsOwnIdAndSeq() {
        FormView view = FormTestSupport.openBill("om_xmftorder", 4000L);
        // Row 1 gives sequence 2, and the xorder is matched by its own xbillid rather than
        // srcbillid.
        view.selectRows("treeentryentity", 1);
        view.clickItem(ITEM);
        ListShowParameter list = logList(view);
        assertEquals("[org = 100, xbillid = 4000, xbillentryseq in [2]]", list.getListFilterParameter().getQFilters().toString());
        assertEquals(List.of(9002L), logs(list));
    }

    @Test
    void orderNeedsTheViewPermissionInItsOrgBeforeAnything() {
        FormView view = FormTestSupport.openBill("om_mftorder", 2000L);
        // The permission message appears even for the click with no selection, so no selection tip
        // or form is ever reached.
        view.clickItem(ITEM);
        view.selectRows("treeentryentity", 0);
        view.clickItem(ITEM);
        String denied = "您没有“生产工单变更日志”查看权，请联系管理员。";
        assertEquals(List.of(denied, denied), view.shown("message"));
        assertTrue(view.shown("tip").isEmpty());
        assertTrue(view.shown("form").isEmpty());
    }

    @Test
    void listShowsTheLogOfItsSelectedEntries() {
        ListView view = FormTestSupport.openList("om_mftorder", Map.of());
        // With nothing selected in a list, the click shows nothing at all, not even a tip.
        view.clickItem(ITEM);
        assertTrue(view.getShown().isEmpty());
        view.select(1000L, 1003L);
        view.clickItem(ITEM);
        ListShowParameter list = logList(view);
        assertEquals("[srcbillentryid in [1003]]", list.getListFilterParameter().getQFilters().toString());
        assertEquals(List.of(100L), list.getCustomParam("useorgIdFilter"));

        view = FormTestSupport.openList("om_xmftorder", Map.of());
        view.select(4000L, 4002L);
        view.clickItem(ITEM);
        assertEquals("[xbillentryid in [4002]]", logList(view).getListFilterParameter().getQFilters().toString());
    }

    @Test
    void listRowWithoutEntryIsRefused() {
        ListView view = FormTestSupport.openList("om_mftorder", Map.of());
        view.select(1000L, 1001L);
        // One selected row lacks an entry key, so the whole click is refused even though the other
        // row is valid.
        view.select(3000L, null);
        view.clickItem(ITEM);
        assertEquals(List.of("无法获取单据分录的主键，请检查列表数据的准确性。"), view.shown("error"));
        assertTrue(view.shown("form").isEmpty());
    }

    @Test
    void listKeepsOnlyPermittedOrgsOnceEach() {
        ListView view = FormTestSupport.openList("om_mftorder", Map.of());
        // Org 200 alone is denied; adding a row of org 100 opens the list with only 100.
        view.select(2000L, 2001L);
        view.clickItem(ITEM);
        assertEquals(List.of("您没有“生产工单变更日志”查看权，请联系管理员。"), view.shown("message"));
        view.select(1000L, 1001L);
        view.clickItem(ITEM);
        assertEquals(List.of(100L), logList(view).getCustomParam("useorgIdFilter"));

        view = FormTestSupport.openList("om_mftorder", Map.of());
        // A mix of permitted and denied orgs still opens, keeping just org 100.
        view.select(1000L, 1001L);
        view.select(2000L, 2001L);
        view.clickItem(ITEM);
        assertEquals(List.of(100L), logList(view).getCustomParam("useorgIdFilter"));

        // User 2 may view both orgs: they appear in selection order, and org 100 appears once
        // despite two rows, while entry ids keep every row.
        RequestContext.get().setCurrUserId(2L);
        view = FormTestSupport.openList("om_mftorder", Map.of());
        view.select(2000L, 2001L);
        view.select(1000L, 1001L);
        view.select(1000L, 1002L);
        view.clickItem(ITEM);
        ListShowParameter list = logList(view);
        assertEquals(List.of(200L, 100L), list.getCustomParam("useorgIdFilter"));
        assertEquals("[srcbillentryid in [2001, 1001, 1002]]", list.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void logListPresetsTheOrgPassedIn() {
        // A one-element list presets that org, two orgs leave the preset empty, and with no
        // parameter the preset is still 100.
        assertEquals("[[org.name [200]]]", filters(Map.of("useorgIdFilter", List.of("200"))));
        assertEquals("[[org.name []]]", filters(Map.of("useorgIdFilter", List.of(100L, 200L))));
        assertEquals("[[org.name [100]]]", filters(Map.of()));
    }

    @Test
    void changeLogDetailOpensTheSelectedLogToView() {
        ListView view = FormTestSupport.openList("om_xmftorderlog", Map.of("useorgIdFilter", List.of("100")));
        // Without a selection the detail operation opens nothing; log 9002 then opens read-only in
        // a modal dialog.
        view.invokeOperation("changelogdetail");
        assertTrue(view.shown("form").isEmpty());
        view.select(9002L, null);
        view.invokeOperation("changelogdetail");
        BillShowParameter bill = (BillShowParameter) view.shown("form").get(0);
        assertEquals("om_xmftorderlog", bill.getFormId());
        assertEquals(9002L, bill.getPkId());
        assertEquals(ShowType.Modal, bill.getOpenStyle().getShowType());
        assertEquals(OperationStatus.VIEW, bill.getStatus());
    }
}
