/*
 * These tests cover the warehouse-setting bill. Save needs an inbound warehouse, and also an
 * inbound location when that warehouse uses locations. The F7 lookups refuse to open until the
 * fields they depend on are filled, and then filter by those fields. A new bill is opened on the
 * sample fixture before each test.
 */
package kd.mmc.om.formplugin.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.mmc.om.FormTestSupport;

class OMWareHouseSetEditPluginTest {

    private FormView view;

    @BeforeEach
    void open() {
        FormTestSupport.load("example/sample.json");
        // A null key opens a new, empty bill.
        view = FormTestSupport.openBill("om_warehouseset", null);
    }

    @Test
    void saveNeedsAnInboundWarehouseAndItsLocation() {
        // The first save lacks a warehouse and gets an error. The second, with warehouse 10, lacks
        // a location and gets a tip. Both are cancelled and nothing is written.
        view.invokeOperation("save");
        view.getModel().setValue("inwarehouse", 10L);
        view.invokeOperation("save");
        assertEquals(List.of("请选择调入仓库后保存。"), view.shown("error"));
        assertEquals(List.of("调入仓库已启用仓位，请填写调入仓位。"), view.shown("tip"));
        assertEquals(List.of("save", "save"), view.shown("cancelled"));
        assertTrue(DataStore.current().written().isEmpty());

        // Once location 21 is set the save succeeds and stores that location.
        view.getModel().setValue("inlocation", 21L);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(21L, DataStore.current().written().get(0).getRaw("inlocation"));
    }

    @Test
    void warehouseWithoutLocationsSavesWithoutOne() {
        // Warehouse 11 needs no location in this fixture, so the save writes one record.
        view.getModel().setValue("inwarehouse", 11L);
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(1, DataStore.current().written().size());
    }

    @Test
    void lookupsWaitForTheFieldsTheyDependOn() {
        // Row -1 addresses header fields; every lookup is tried before any org is set.
        for (String field : new String[]{"supplier", "inorg", "inwarehouse", "inlocation"}) {
            view.openF7(field, -1);
        }
        assertEquals(List.of("请选择生产组织。", "请选择生产组织。", "请选择调入组织。", "请录入调入仓库。"), view.shown("tip"));
        assertTrue(view.shown("form").isEmpty());

        // Setting the production org is enough to open the supplier and inbound-org lookups, which
        // adds two shown forms.
        view.getModel().setValue("orgfield", 100L);
        view.openF7("supplier", -1);
        view.openF7("inorg", -1);
        assertEquals(2, view.shown("form").size());
    }

    @Test
    void warehouseLookupOffersEnabledStartedWarehousesOfTheInboundOrg() {
        view.getModel().setValue("inorg", 200L);
        view.openF7("inwarehouse", -1);
        ListShowParameter list = (ListShowParameter) view.shown("form").get(0);
        assertEquals("bd_warehouse", list.getBillFormId());
        // Inbound org 200 narrows the list to enabled warehouses whose ids, here only 10, come
        // from that org.
        assertEquals("[enable = 1, id in [10]]", list.getListFilterParameter().getQFilters().toString());
    }

    @Test
    void locationLookupOffersTheLocationsOfTheInboundWarehouse() {
        view.getModel().setValue("inwarehouse", 10L);
        view.openF7("inlocation", -1);
        ListShowParameter list = (ListShowParameter) view.shown("form").get(0);
        assertEquals("bd_location", list.getBillFormId());
        // The location list is limited to the ids 20 and 21 belonging to warehouse 10.
        assertEquals("[id in [20, 21]]", list.getListFilterParameter().getQFilters().toString());
    }
}
