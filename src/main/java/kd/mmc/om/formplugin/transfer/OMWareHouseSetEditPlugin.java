/*
 * Edit-form plugin for an outsourcing warehouse setting that narrows the lookup (F7) lists for the
 * inbound fields and checks the inbound warehouse and location before saving. registerListener
 * sends lookup events from the supplier, inbound org, inbound warehouse and inbound location
 * fields to beforeF7Select, which dispatches on the control key. The fields depend on one another
 * in order. The supplier and inbound org lookups need "orgfield" filled. The warehouse lookup
 * needs the inbound org and lists only warehouses set up and started in that org. The location
 * lookup needs the warehouse and lists only locations on that warehouse's entry rows. On save, the
 * inbound warehouse is required, and so is a location when the warehouse has isopenlocation set.
 */
package kd.mmc.om.formplugin.transfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 委外协同仓库设置编辑页面
 */

public class OMWareHouseSetEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    
    //供应商
    private static final String SUPPLIER = "supplier";
    //调入组织
    private static final String IN_ORG = "inorg";
    //调入仓库
    private static final String IN_WAREHOUSE = "inwarehouse";
    //调入仓位
    private static final String IN_LOCATION = "inlocation";

    /**
     * 注册视图监听
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first, and the four lookup fields are hooked after it.
        super.registerListener(e);

        // The same listener instance is attached to all four controls, so beforeF7Select must tell
        // them apart by control key.
        BasedataEdit supplier = this.getView().getControl(SUPPLIER);
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit inorg = this.getView().getControl(IN_ORG);
        inorg.addBeforeF7SelectListener(this);
        BasedataEdit inwarehouse = this.getView().getControl(IN_WAREHOUSE);
        inwarehouse.addBeforeF7SelectListener(this);
        BasedataEdit inlocation = this.getView().getControl(IN_LOCATION);
        inlocation.addBeforeF7SelectListener(this);
    }

    /**
     * 操作前事件
     *
     * @param e 事件对象
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);

        // Only the "save" operation is checked here; every other operation key passes through
        // without validation.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if (StringUtils.equals("save", key)) {
            // getValue shows an error and cancels when the warehouse is empty, but it still
            // returns. A null result then makes isopenlocation false, so no second tip is shown.
            DynamicObject inwarehouse = getValue(e, IN_WAREHOUSE, ResManager.loadKDString("调入仓库", "OMWareHouseSetEditPlugin_0", "mmc-om-formplugin", new Object[0]));
            boolean isopenlocation = inwarehouse != null && inwarehouse.getBoolean("isopenlocation");
            if (isopenlocation){
                Object inlocation = getModel().getValue(IN_LOCATION);
                // Only a null location blocks the save. Any selected location passes, whether or
                // not it belongs to the warehouse.
                if (null ==inlocation){
                    this.getView().showTipNotification(ResManager.loadKDString("调入仓库已启用仓位，请填写调入仓位。", "OMWareHouseSetEditPlugin_1", "mmc-om-formplugin", new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 取值，为空时提示并取消操作
     */
    private DynamicObject getValue(BeforeDoOperationEventArgs e, String field, String fieldCaption) {
        // The caller passes the caption of the field it checks, and that caption fills the %s of
        // the localized message. For example, passing the inbound warehouse caption gives the
        // message that asks the user to choose the inbound warehouse before saving.
        IDataModel model = this.getModel();
        Object baseData = model.getValue(field);
        if (ObjectUtils.isEmpty(baseData)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择%s后保存。", "OMWareHouseSetEditPlugin_2", "mmc-om-formplugin", new Object[0]), fieldCaption));
            e.setCancel(true);
        }
        // The raw value is cast and returned even after cancelling, so callers must handle null.
        return (DynamicObject) baseData;
    }

    /**
     * F7选择事件
     *
     * @param e 事件源
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control) e.getSource();
        String key = con.getKey();
        // Keys other than the four registered fields match no case and leave the event untouched.
        switch (key) {
            case SUPPLIER:
                beforeSupplierF7Select(e);
                break;
            // The inbound org lookup uses the same guard as the supplier lookup, so it also needs
            // "orgfield" filled first.
            case IN_ORG:
                beforeSupplierF7Select(e);
                break;
            case IN_WAREHOUSE:
                beforeInWareHouseF7Select(e);
                break;
            case IN_LOCATION:
                beforeInLocationF7Select(e);
                break;
        }

    }

    private void beforeInWareHouseF7Select(BeforeF7SelectEvent e) {
        Object value = getModel().getValue(IN_ORG);
        if (value == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择调入组织。", "OMWareHouseSetEditPlugin_3", "mmc-om-formplugin", new Object[0]));
            return;
        }

        // Filters added to this parameter's list filter restrict what the lookup list shows.
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

        List<QFilter> qFilters = new ArrayList<>(2);

        // The first filter keeps only warehouses that are themselves enabled.
        qFilters.add(new QFilter("enable", "=", "1"));

        Long orgId = ((DynamicObject) value).getLong("id");
        Set<Long> ids = new HashSet<>();
        // The query reads the warehouse setup records of the chosen inbound org that have
        // startstatus "B" and are enabled, and it collects their warehouse ids. try-with-resources
        // closes the DataSet after iteration.
        try (DataSet dataset = QueryServiceHelper.queryDataSet("kd.mmc.om.formplugin.transfer.OMWareHouseSetEditPlugin.beforeInWareHouseF7Select", "im_warehousesetup", "warehouse.id warehouseid",
            new QFilter("org.id", "=", orgId).and

                (new QFilter("startstatus", "=", "B")
                    .and(new QFilter("enable", "=", "1"))).toArray(),
            null)
            )

        {
            for (Row row : dataset) {
                ids.add(row.getLong("warehouseid"));
            }

        }
        // The id "in" filter is combined with the enable filter, so a warehouse must pass both.
        qFilters.add(new QFilter("id", "in", ids));
        // addAll appends to any filters already on the lookup instead of replacing them.
        listShowParameter.getListFilterParameter().getQFilters().addAll(qFilters);

    }

    private void beforeInLocationF7Select(BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<Object>();
        DynamicObject warehouse = (DynamicObject) getModel().getValue(IN_WAREHOUSE);

        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请录入调入仓库。", "OMWareHouseSetEditPlugin_5", "mmc-om-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        // The full bd_warehouse record is reloaded by its primary key so that its entryentity rows
        // can be read.
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(),
            "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject entry = col.get(i);
            DynamicObject location = (DynamicObject) entry.get("location");
            // Entry rows without a location are skipped. The remaining location primary keys
            // become the allowed id set.
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    private void beforeSupplierF7Select(BeforeF7SelectEvent e) {
        // This only blocks the lookup when "orgfield" is empty. When it is filled, no filter is
        // added and the lookup opens unrestricted.
        Object value = getModel().getValue("orgfield");
        if (value == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择生产组织。", "OMWareHouseSetEditPlugin_4", "mmc-om-formplugin", new Object[0]));
        }
    }
}
