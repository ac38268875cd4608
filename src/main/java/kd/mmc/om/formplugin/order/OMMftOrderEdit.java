/*
 * Form plugin for an outsourced work order bill whose rows live in the tree entry grid
 * treeentryentity. Toolbar push buttons check the selected rows, build a ConvertOpParameter and
 * open the modal mft_botp_convertop form with it. Property changes copy purchasing org and
 * supplier from a parent row to its direct child rows, and for initial bills recompute quantity
 * totals into the first selected row. The kitting analysis runs in three steps: afterDoOperation
 * opens a scheme list, closedCallBack filters the order entries against the scheme's data source,
 * and confirmCallBack reads back what closedCallBack left in the page cache. Order split passes
 * the selected row ids from beforeDoOperation to afterDoOperation through the operation's option
 * variables.
 */
package kd.mmc.om.formplugin.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.utils.MftOrderToProorderUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.om.business.helper.OmOrderSplitHelper;
import kd.mmc.om.common.order.OrderBusinessHelper;
import kd.mmc.om.common.utils.OMBigDecimaUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * 委外工单表单插件
 */
public class OMMftOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    public static final String COPY = "copy";
    /**
     * Matches the operation type that beforeDoOperation compares case-insensitively before it
     * builds the operateOption variable.
     */
    public static final String DONOTHING = "donothing";

    /**
     * Header fields that afterAddRow copies from the first selected row into a newly added child
     * row, in this order.
     */
    public static String[] FIELDS = new String[]{"supplier", "purorg", "producedept"};

    /**
     * Registers this plugin as the F7 listener for purorg and supplier, so beforeF7Select receives
     * events only for these two basedata fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit purorg = this.getView().getControl("purorg");
        purorg.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);

    }

    /**
     * All six push buttons go to pushPick, with the item key passed as the push type that chooses
     * its branch.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String operationKey = evt.getItemKey();
        switch (operationKey) {
            case "ompushpick":
            case "ompushreceive":
            case "ompushreturn":
            case "ompushomcmplin":
            case "ompushtrans":
            case "ompushreq":
                pushPick(operationKey);
                break;

            default:
                break;
        }
    }

    /**
     * 按钮下推的逻辑
     */
    private void pushPick(String type) {

        // Reads the grid selection only to reject an empty one and, for receive and complete, to
        // find the entry keys. Each branch either shows a message and returns, or leaves a
        // conversion parameter that the code after the branches serializes and opens.
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows(); // 获取选择行号
        if (selectRows.length == 0) {

            this.getView().showMessage(ResManager.loadKDString("未选中分录", "OMMftOrderEdit_9", "mmc-om-formplugin", new Object[0]));
            return;
        }

        IFormView view = this.getView();
        IBillView billView = (IBillView) view;
        ConvertOpParameter opParameter = null; // 直接跳转方案参数

        // Receive and complete push from the purchase orders that reference the selected entries,
        // not from this bill; OrderBusinessHelper supplies the jump scheme for the button key.
        if ("ompushreceive".equals(type) || "ompushomcmplin".equals(type)) {// 收货（采购委外订单）、完工
            opParameter = OrderBusinessHelper.getReceiveConvertOpParameter(type); // 找到直接跳转方案
            // 获得当前选中的分录数据
            ListSelectedRowCollection selectedRows = getListSelectedRows(selectRows);
            // Empty when no pm_purorderbill entry has a mftorderentryid equal to the key of any
            // selected row. The message names this bill's billno.
            if (selectedRows.isEmpty()) {

                String billno = this.getModel().getValue("billno").toString();
                String format = String.format(ResManager.loadKDString("委外工单%s下游无采购订单数据。", "OMMftOrderEdit_8", "mmc-om-formplugin", new Object[0]), billno);
                this.getView().showMessage(format);
                return;
            }
            opParameter.setSelectedRows(selectedRows); // 设置行信息

            if (opParameter != null && opParameter.getSelectedRows().size() == 0) { // 没有需要下推的数据没法下推

                String billno = this.getModel().getValue("billno").toString();
                String format = String.format(ResManager.loadKDString("委外工单%s关联的采购订单无下推数据。", "OMMftOrderEdit_10", "mmc-om-formplugin", new Object[0]), billno);
                this.getView().showMessage(format);
                return;
            }
        } else if ("ompushtrans".equals(type)) {// 调拨
            // pushCheck returns an empty builder when every selected row passes. Any text means at
            // least one row failed, and the joined per-row reasons become the detail part of the
            // message.
            StringBuilder errorMsg = this.pushCheck();
            if (errorMsg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("委外工单调拨失败。", "OMMftOrderEdit_23", "mmc-om-formplugin", new Object[0]), errorMsg.toString(), null);
                return;
            }
            // buildParameter builds the parameter from the whole bill view and the push type; a
            // parameter with no selected rows means the component list has nothing left to push.
            opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);// 下推委外组件清单
            if (opParameter != null && opParameter.getSelectedRows().size() == 0) { // 没有需要下推的数据没法下推
                this.getView().showMessage(ResManager.loadKDString("委外工单关联的委外组件清单中没有需要下推的数据。", "OMMftOrderEdit_24", "mmc-om-formplugin", new Object[0]));
                return;
            }
        } else if ("ompushreq".equals(type)) {// 领料申请
            StringBuilder errorMsg = this.pushCheck();
            if (errorMsg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("委外工单领料申请失败。", "OMMftOrderEdit_25", "mmc-om-formplugin", new Object[0]), errorMsg.toString(), null);
                return;
            }
            opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);// 下推委外组件清单
            if (opParameter != null && opParameter.getSelectedRows().size() == 0) { // 没有需要下推的数据没法下推
                this.getView().showMessage(ResManager.loadKDString("委外工单关联的委外组件清单中没有需要下推的数据。", "OMMftOrderEdit_24", "mmc-om-formplugin", new Object[0]));
                return;
            }
        } else {
            // Reached for ompushpick and ompushreturn, the only other keys itemClick forwards
            // here; both share the pick-failure title and message.
            StringBuilder errorMsg = this.pushCheck();
            if (errorMsg.length() > 0) {
                this.getView().showMessage(ResManager.loadKDString("委外工单领料失败。", "OMMftOrderEdit_11", "mmc-om-formplugin", new Object[0]), errorMsg.toString(), null);
                return;
            }

            opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);
            if (opParameter != null && opParameter.getSelectedRows().size() == 0) { // 没有需要下推的数据没法下推
                String billno = this.getModel().getValue("billno").toString();
                String format = String.format(ResManager.loadKDString("委外工单%1$s关联的委外组件清单无下推数据。", "OMMftOrderEdit_12", "mmc-om-formplugin", new Object[0]), billno);
                this.getView().showMessage(format);
                return;
            }
        }

        // 打开下推页面
        String opParameterJson = SerializationUtils.toJsonString(opParameter);// 转换成json字符串
        // The conversion parameter reaches the push form only as the JSON custom parameter
        // "opparam". The form opens modal with the caption "下推".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "OMMftOrderEdit_13", "mmc-om-formplugin", new Object[0]));
        showParameter.setFormId("mft_botp_convertop");

        this.getView().showForm(showParameter);
    }

    /**
     * 获得当前选中的分录数据
     */
    private ListSelectedRowCollection getListSelectedRows(int[] selectRows) {

        // Collects the primary keys of the selected rows into a set, so a row selected twice
        // counts once. It then returns one ListSelectedRow per purchase order entry that
        // references any of them. Example: selected rows with keys 101 and 102, and two purchase
        // entries that both point at 101, give two rows. Each row carries its purchase bill id,
        // the entry key billentry and that entry's id.
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        Set<Object> entryPks = new HashSet<>(4);
        for (int i = 0; i < selectRows.length; i++) {// 委外工单可选多行

            DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", selectRows[i]);
            Object pkValue = entry.getPkValue();
            entryPks.add(pkValue);
        }

        // Skips the query when no key was collected, so the caller gets an empty collection.
        if (!entryPks.isEmpty()) {

            // 查询采购订单
            QFilter qFilter = new QFilter("billentry.mftorderentryid", "in", entryPks);
            QFilter[] qFilters = new QFilter[]{qFilter};
            // Used only as the algorithm key that names this DataSet query.
            String algoStr = "omQueryPur";

            // Try-with-resources closes the DataSet even if reading a row throws. Only the
            // purchase bill id and entry id are fetched.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoStr, "pm_purorderbill", "id,billentry.id", qFilters, null)) {
                while (dataSet.hasNext()) {

                    Row next = dataSet.next();
                    ListSelectedRow row = new ListSelectedRow(next.get("id"));
                    row.setEntryEntityKey("billentry");
                    row.setEntryPrimaryKeyValue(next.get("billentry.id"));
                    selectedRows.add(row);
                }
            }
        }

        return selectedRows;
    }

    /**
     * 校验用的
     */
    private StringBuilder pushCheck() {
        // Builds the failure text for the selected rows and skips rows whose entity is null. All
        // failures on one row are joined with ";", prefixed with the bill number and the row's
        // seq, and ended with "。" and a newline. Example: on row seq 3, if producttype and
        // planstatus are both not "C", the row adds "委外工单： <billno> 第[3]行，产品类型不为主产品;计划状态不为“下达”。".
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        IDataModel model = this.getModel(); // 获取单据模型
        StringBuilder errorMsg = new StringBuilder();
        // With no selection it returns the empty builder, which callers read as a pass; pushPick
        // has already stopped on an empty selection before this.
        if (entryGrid.getSelectRows().length < 1) {
            return errorMsg;
        }

        IBillModel billModel = (IBillModel) this.getView().getModel();
        String billNo = (String) model.getValue("billno");
        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            StringJoiner rowErrorMsg = new StringJoiner(";");
            int index = entryGrid.getSelectRows()[i];

            DynamicObject entry = billModel.getEntryRowEntity("treeentryentity", index);

            if (entry == null) {
                continue;
            }

            String producttype = entry.getString("producttype");
            String planstatus = entry.getString("planstatus");
            String bizstatus = entry.getString("bizstatus");

            int count = 0; // 校验数

            // Required codes are "C" for product type, "A" for business status and "C" for plan
            // status; the message texts give their meanings as main product, 正常 and 下达.
            if (!"C".equals(producttype)) {
                rowErrorMsg.add(ResManager.loadKDString("产品类型不为主产品", "OMMftOrderEdit_14", "mmc-om-formplugin", new Object[0]));
                count++;
            }
            if (!"A".equals(bizstatus)) {
                rowErrorMsg.add(ResManager.loadKDString("业务状态不为“正常”", "OMMftOrderEdit_15", "mmc-om-formplugin", new Object[0]));
                count++;
            }
            if (!"C".equals(planstatus)) {
                rowErrorMsg.add(ResManager.loadKDString("计划状态不为“下达”", "OMMftOrderEdit_16", "mmc-om-formplugin", new Object[0]));
                count++;
            }

            // count is non-zero only when at least one check failed, so rows that pass add nothing
            // to errorMsg.
            if (count == 0) { // 没有校验失败的
                continue;
            }

            if (rowErrorMsg.length() > 0) {
                // seq is the row's 1-based sequence number as shown to the user; the same field
                // minus one is used as a view row index elsewhere.
                String msg = String.format(ResManager.loadKDString("委外工单： %1$s 第[%2$s]行，", "OMMftOrderEdit_22", "mmc-om-formplugin", new Object[0]), billNo, entry.get("seq"));
                StringBuilder sb = new StringBuilder();
                sb.insert(0, msg);
                sb.append(rowErrorMsg);
                sb.append("。");
                sb.append("\n");
                errorMsg.append(sb);
            }
        }
        return errorMsg;
    }

    /**
     * Runs two independent steps: split validation for ordersplitom, then the operateOption
     * variable. That variable is set for every operation and is the empty string unless the
     * operation type is donothing.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((AbstractOperate) e.getSource()).getOperateKey(); // 获取执行操作的操作标识
        // Both casts assume the event source is a FormOperate.
        FormOperate operate = (FormOperate) e.getSource();
        if ("ordersplitom".equals(key)) {
            this.beforeOrderSplitOm(operate, e);
        }

        // 暂不处理
        StringBuilder sb = new StringBuilder();
        if ("donothing".equalsIgnoreCase(operate.getType())) {
            IDataModel model = this.getView().getModel();
            String billno = (String) model.getValue("billno");
            EntryGrid entrygrid = this.getView().getControl("treeentryentity");
            int[] allSelectRows = entrygrid.getSelectRows();
            for (int rowIndex : allSelectRows) {
                // For donothing, each selected row adds "billno,entryPk@@@". Example: bill OM001
                // with selected rows whose keys are 11 and 12 gives "OM001,11@@@OM001,12@@@". The
                // selected index is used as a position in the flat entry collection.
                Object entryPk = this.getModel().getEntryEntity("treeentryentity").get(rowIndex).getPkValue();
                sb.append(billno).append(',').append(entryPk).append("@@@");
            }
        }
        operate.getOption().setVariableValue("operateOption", sb.toString());
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Acts only when a row is already selected and rows were added. Only the first added row
        // is handled, and only if its pid is non-zero, which means it is a child row. Each FIELDS
        // value is copied from the first selected row, and its cell is refreshed at seq - 1
        // because set on the entity does not refresh the view.
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        TreeEntryGrid entity = this.getView().getControl("treeentryentity");
        int[] selectRows = entity.getSelectRows();
        if (selectRows.length > 0 && rowDataEntities.length > 0) {
            DynamicObject dataEntity = rowDataEntities[0].getDataEntity();
            Object pid = dataEntity.get("pid");
            // A null or zero pid marks a top-level row, which keeps its own values. pid is parsed
            // through its text, so it must be numeric.
            if (pid != null && Long.parseLong(pid.toString()) != 0) {
                for (String field : FIELDS) {
                    dataEntity.set(field, this.getModel().getValue(field, selectRows[0]));
                    this.getView().updateView(field, dataEntity.getInt("seq") - 1);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control) e.getSource();
        String key = con.getKey();
        switch (key) {
            case "purorg": // 采购组织
                beforePurOrgF7Select(e);
                break;
            case "supplier": // 供应商
                beforeSupplierF7Select(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Child-row syncing runs first. The initial-bill check then runs independently, for any
        // property.
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "purorg": // 采购组织
                purOrgChanged(e);
                break;
            case "supplier": // 供应商
                supplierChanged(e);
                break;
            default:
                break;
        }
        Object isinitbill = this.getModel().getValue("isinitbill");
        // isinitbill counts as true only if its text parses to true. Recalculation also needs
        // billstatus "A".
        if (isinitbill != null && Boolean.parseBoolean(isinitbill.toString())) {
            Object billstatus = this.getModel().getValue("billstatus");
            if ("A".equals(billstatus)) {
                initBillPropertyChanged(e);
            }
        }
    }

    /**
     * 采购组织改变事件
     */
    private void purOrgChanged(PropertyChangedArgs e) {
        // Only the first change entry is handled. Supplier is cleared on the changed row because a
        // supplier is picked under a purchasing org (beforeSupplierF7Select requires one). Entity
        // writes do not refresh the grid, so every changed cell is refreshed at seq - 1.
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        String name = e.getProperty().getName();
        DynamicObject dataEntity = changeData.getDataEntity();
        this.getModel().beginInit();
        dataEntity.set("supplier", null);
        this.getView().updateView("supplier", dataEntity.getInt("seq") - 1);

        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        // Reaches only direct children, whose pid equals this row's id. Each child gets the new
        // purchasing org and a cleared supplier; rows deeper in the tree are not touched by this
        // pass.
        treeentryentity.stream().filter(a -> a.getLong("pid") == dataEntity.getLong("id")).forEach(a -> {
            a.set(name, dataEntity.get(name));
            a.set("supplier", null);
            this.getView().updateView(name, a.getInt("seq") - 1);
            this.getView().updateView("supplier", a.getInt("seq") - 1);
        });

        this.getModel().endInit();
    }

    /**
     * 供应商改变事件
     */
    private void supplierChanged(PropertyChangedArgs e) {
        // Same direct-child propagation as purOrgChanged, but only the supplier value is copied
        // and nothing is cleared.
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        String name = e.getProperty().getName();
        DynamicObject dataEntity = changeData.getDataEntity();
        this.getModel().beginInit();
        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        treeentryentity.stream().filter(a -> a.getLong("pid") == dataEntity.getLong("id")).forEach(a -> {
            a.set(name, dataEntity.get(name));
            this.getView().updateView(name, a.getInt("seq") - 1);
        });
        this.getModel().endInit();
    }

    /**
     * 采购组织F7前事件： 设置为单选
     */
    private void beforePurOrgF7Select(BeforeF7SelectEvent e) {
        // Single selection is forced only when the picker is a list form; other show parameters
        // are left as they are.
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            listShowParameter.setMultiSelect(false);
        }
    }

    /**
     * 供应商F7
     */
    private void beforeSupplierF7Select(BeforeF7SelectEvent e) {
        // Checks the purchasing org of the event's own row, so each tree row needs its own
        // purchasing org before a supplier can be picked; if none is set, the picker is cancelled
        // and a tip is shown.
        int row = e.getRow();
        Object value = this.getModel().getValue("purorg", row);
        if (value == null) {
            e.setCancel(true);
            //否则给出提示信息，请选择采购组织
            this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "OMMftOrderEdit_21", "mmc-om-formplugin", new Object[0]));
        }
    }

    /**
     * Sends quantity edits to one of two recalculations: the three stock-in fields (合格品, 不合格品,
     * 报废品) go to calculateStockQty, and the six report fields go to calculateRptQty. Other
     * properties are ignored.
     */
    private void initBillPropertyChanged(PropertyChangedArgs e) {

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "entryquainwaqty": // 企业入库合格品
            case "entryunquainwaqty": // 企业入库不合格品
            case "entryscrinwaqty": // 企业入库报废品
                calculateStockQty();
                break;

            case "entryqualifiedqty": // 合格品
            case "entryacceptqty":  // 让步接收品
            case "entryworkwasteqty": // 工序废品
            case "entrymtlcostqty": // 物料报废品
            case "entryreworkqty": // 待返工返修品
            case "entryrepairqty": // 待维修品
                calculateRptQty();
                break;

            default:
                break;
        }
    }

    /**
     * 计算企业入库数量
     */
    private void calculateStockQty() {

        // Sums the three stock-in quantities, read without a row index, into entrystockqty. It
        // then copies each one and the sum into the first selected tree row, and the sum also
        // becomes stockqty, purauditqty and purpushqty. Example: 10 + 2 + 1 gives 13 in all four
        // total fields.
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }

        // Only the first selected row receives values; -1 stands for no current row and stops the
        // write.
        int entryIndex = entryGrid.getSelectRows()[0];
        if (entryIndex == -1) {
            return;
        }

        BigDecimal entryquainwaqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryquainwaqty"));
        BigDecimal entryunquainwaqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryunquainwaqty"));
        BigDecimal entryscrinwaqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryscrinwaqty"));

        BigDecimal entrystockqty = entryquainwaqty.add(entryunquainwaqty).add(entryscrinwaqty);
        this.getModel().setValue("entrystockqty", entrystockqty);
        this.getModel().setValue("quainwaqty", entryquainwaqty, entryIndex);
        this.getModel().setValue("unquainwaqty", entryunquainwaqty, entryIndex);
        this.getModel().setValue("scrinwaqty", entryscrinwaqty, entryIndex);
        this.getModel().setValue("stockqty", entrystockqty, entryIndex); // 累计已入库数量
        this.getModel().setValue("purauditqty", entrystockqty, entryIndex); // 累计已审核数量
        this.getModel().setValue("purpushqty", entrystockqty, entryIndex); // 累计已下推数量
    }

    /**
     * 计算汇报相关数量值
     */
    private void calculateRptQty() {

        // The report quantity is the sum of all six fields, written to both entryrptqty and
        // entryreportqty. Scrap counts only material and work waste. Example: qualified 8, accept
        // 1, work waste 2, material 1, rework 0 and repair 0 give a report of 12 and a scrap of 3.
        // All values are then copied into the first selected tree row.
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }

        int entryIndex = entryGrid.getSelectRows()[0];
        if (entryIndex == -1) {
            return;
        }

        BigDecimal entryqualifiedqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryqualifiedqty"));
        BigDecimal entryacceptqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryacceptqty"));
        BigDecimal entryworkwasteqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryworkwasteqty"));
        BigDecimal entrymtlcostqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entrymtlcostqty"));
        BigDecimal entryreworkqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryreworkqty"));
        BigDecimal entryrepairqty = OMBigDecimaUtil.toBigDecimal(this.getModel().getValue("entryrepairqty"));

        BigDecimal entryrptqty = entryqualifiedqty.add(entryacceptqty).add(entryworkwasteqty)
                .add(entrymtlcostqty).add(entryreworkqty).add(entryrepairqty);
        this.getModel().setValue("entryrptqty", entryrptqty);
        this.getModel().setValue("entryreportqty", entryrptqty);

        BigDecimal entryscrapqty = entrymtlcostqty.add(entryworkwasteqty);
        this.getModel().setValue("entryscrapqty", entryscrapqty);
        // 各种品
        this.getModel().setValue("qualifiedqty", entryqualifiedqty, entryIndex);
        this.getModel().setValue("acceptqty", entryacceptqty, entryIndex);
        this.getModel().setValue("workwasteqty", entryworkwasteqty, entryIndex);
        this.getModel().setValue("mtlcostqty", entrymtlcostqty, entryIndex);
        this.getModel().setValue("reworkqty", entryreworkqty, entryIndex);
        this.getModel().setValue("repairqty", entryrepairqty, entryIndex);
        // 汇报数量
        this.getModel().setValue("rptqty", entryrptqty, entryIndex);
        this.getModel().setValue("reportqty", entryrptqty, entryIndex);
        // 报废品数量
        this.getModel().setValue("scrapqty", entryscrapqty, entryIndex);

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        // Runs over every tree row, not just the selected ones. Imported rows get purauditqty and
        // purpushqty equal to the sum of their three stock-in quantities, while stockqty is left
        // as imported. Values are set directly on the entities.
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject entry : entryColl) {
            // 实际入库合格品
            BigDecimal entryquainwaqty = OMBigDecimaUtil.toBigDecimal(entry.get("quainwaqty"));
            BigDecimal entryunquainwaqty = OMBigDecimaUtil.toBigDecimal(entry.get("unquainwaqty"));
            BigDecimal entryscrinwaqty = OMBigDecimaUtil.toBigDecimal(entry.get("scrinwaqty"));

            // 数量 = 合格品数量+不合格品数量+报废品数量
            BigDecimal qty = entryquainwaqty.add(entryunquainwaqty).add(entryscrinwaqty);
            entry.set("purauditqty", qty);
            entry.set("purpushqty", qty);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Opens the list of kitting schemes (mrp_cps_planpro) filtered to status "C" and enable
        // "1". The close callback carries the action id cps_count, which closedCallBack checks
        // before it acts.
        if ("cps_count".equals(key)) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("status", "=", "C"));
            filters.add(new QFilter("enable", "=", "1"));
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mrp_cps_planpro", false);
            showParameter.getListFilterParameter().setQFilters(filters);
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }


        // Checked separately from cps_count; only ordersplitom has follow-up work here.
        switch (key) {
            case "ordersplitom":
                afterOrderSplitOm(e);
                break;

            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 拿到返回的事件id标识
        String actionKey = e.getActionId();
        // Ignores other callbacks and closes that return nothing, for example a cancelled list.
        // Otherwise the first returned row is taken as the chosen scheme.
        if (e.getReturnData() == null || !"cps_count".equals(actionKey)) {
            return;
        }

        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        Object pk = rows.get(0).getPrimaryKeyValue();

        IDataModel model = this.getModel();
        DynamicObject orderObj = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
        Long dataSourceId = 0L;
        Map<Long, Set<Long>> selectOrderIdMap = new HashMap<>(16);

        //获取选中的分录，未选中时取全部分录
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        Map<Long, String> billNoMap = new HashMap<>(16);
        // With no selection every entry row is analysed. Every row is filed under this bill's own
        // primary key, so both maps end up with at most one key, and billNoMap holds this bill's
        // number.
        if (entryGrid.getSelectRows().length == 0) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject orderEntry = entryEntity.get(i);
                Object entryPk = orderEntry.getPkValue();
                Long orderId = (Long) orderObj.getPkValue();
                //单据
                Set<Long> set = selectOrderIdMap.get(orderId);
                if (set == null) {
                    set = new HashSet<>(16);
                }
                set.add((Long) entryPk);
                selectOrderIdMap.put(orderId, set);
                //记录单据编号，方便提示
                billNoMap.put(orderId, orderObj.getString("billno"));
            }
        } else {
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                DynamicObject orderEntry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
                Object entryPk = orderEntry.getPkValue();
                Long orderId = (Long) orderObj.getPkValue();
                //单据
                Set<Long> set = selectOrderIdMap.get(orderId);
                if (set == null) {
                    set = new HashSet<>(16);
                }
                set.add((Long) entryPk);
                selectOrderIdMap.put(orderId, set);
                //记录单据编号，方便提示
                billNoMap.put(orderId, orderObj.getString("billno"));
            }
        }

        // 获取 齐套分析 - 供应参数 - 数据源配置
        DynamicObjectCollection query = QueryServiceHelper.query("mrp_cps_planpro", "number,scentryentity.entryisscmrpoperat,scentryentity.resourceregisters,scentryentity.entrysupplyres,scentryentity.entrysupplyres.number",
                new QFilter[]{new QFilter("id", "=", pk)});
        for (DynamicObject queryEntry : query) {
            // The query returns one row per supply entry of the scheme. If more than one entry
            // names om_mftorder, the last one read supplies the data source id.
            if ("om_mftorder".equals(queryEntry.getString("scentryentity.entrysupplyres.number"))) {
                dataSourceId = queryEntry.getLong("scentryentity.resourceregisters");
            }
        }

        if ("0".equals(dataSourceId.toString())) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("您指定的齐套分析方案【%1$s】中的供应参数数据源配置不包括委外工单。", "OMMftOrderEdit_26", "mmc-om-formplugin", new Object[0]),
                    query.get(0).getString("number")));
            return;
        }

        // 取出数据源下的工单的单据体id
        DataSet dataSetByModel = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null);
        Iterator<Row> iterator = dataSetByModel.iterator();
        Set<Long> billEntryIdSet = new HashSet<>();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            billEntryIdSet.add(row.getLong("entryentity.billentryid"));
        }
        dataSetByModel.close();

        //过滤掉没有达到数据源条件的单据
        Set<String> unpassOrderNo = new HashSet<>(16);
        // unpassOrderNo is filled as an output: the bill numbers of orders that have at least one
        // entry missing from the data source.
        List<Long[]> idEntryidValues = getOrderIdEntryIdList(billEntryIdSet, selectOrderIdMap, billNoMap, unpassOrderNo);
        if (unpassOrderNo.isEmpty()) {
            // 调用齐套分析
            Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS", new Object[]{pk, "om_mftorder", idEntryidValues});
            if (resId != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("mrp_cps_calc_log");
                showParameter.setPkId(resId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(showParameter);
            }
        } else if (billNoMap.size() > unpassOrderNo.size()) {
            //选中的单据n条，有n1条不符合齐套分析方案条件。
            JSONArray jsonArray = new JSONArray();
            for (Long[] orderInfo : idEntryidValues) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("orderid", orderInfo[0]);
                jsonObject.put("orderentryid", orderInfo[1]);
                jsonArray.add(jsonObject);
            }
            getView().getPageCache().put("idEntryidValues", jsonArray.toString());
            getView().getPageCache().put("planproid", pk.toString());
            final ConfirmCallBackListener callback = new ConfirmCallBackListener("startCPSConfirm", this);
            this.getView().showConfirm(String.format(ResManager.loadKDString("选中%1$s条单据，有%2$s条不符合齐套分析方案条件，单据编号为%3$s。是否继续计算？", "OMMftOrderEdit_27", "mmc-om-formplugin", new Object[0]),
                            billNoMap.size(), unpassOrderNo.size(), unpassOrderNo.toString()),
                    MessageBoxOptions.YesNo, callback);
        } else if (billNoMap.size() == unpassOrderNo.size()) {//没有达到要求的单据的提示
            this.getView().showTipNotification(ResManager.loadKDString("当前选中的工单数据均不符合齐套分析方案的数据源条件。", "OMMftOrderEdit_28", "mmc-om-formplugin", new Object[0]));
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        //开始运算
        if ("startCPSConfirm".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            String jsonstring = this.getView().getPageCache().get("idEntryidValues");
            JSONArray jsonArray = JSONArray.parseArray(jsonstring);
            List<Long[]> idEntryidValues = new ArrayList<>(16);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                Long[] orderLong = new Long[2];
                orderLong[0] = jsonObject.getLong("orderid");
                orderLong[1] = jsonObject.getLong("orderentryid");
                idEntryidValues.add(orderLong);
            }
            String planproid = this.getView().getPageCache().get("planproid");
            // 调用齐套分析
            Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS", new Object[]{Long.parseLong(planproid), "om_mftorder", idEntryidValues});
            if (resId != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("mrp_cps_calc_log");
                showParameter.setPkId(resId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Makes two passes. The first marks an order as failing if any of its entry ids is missing
     * from billEntryIdSet and records its bill number. The second emits [orderId, entryId] for
     * every entry of the orders that did not fail, so a failing order contributes none of its
     * entries. Example: {7: {71, 72}} with set {71} fails order 7 and returns nothing; with set
     * {71, 72, 90} it returns [7,71] and [7,72]. Output order follows HashMap and HashSet
     * iteration.
     */
    private List<Long[]> getOrderIdEntryIdList(Set<Long> billEntryIdSet, Map<Long, Set<Long>> selectOrderIdMap, Map<Long, String> billNoMap, Set<String> unpassOrderNo) {
        Set<Long> unpassOrderId = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet()) {//遍历字典
            Long orderId = m.getKey();
            Set<Long> orderEntryIdSet = m.getValue();
            for (Long orderEntryId : orderEntryIdSet) {
                if (!billEntryIdSet.contains(orderEntryId)) {
                    unpassOrderId.add(orderId);
                    unpassOrderNo.add(billNoMap.get(orderId));
                }
            }
        }

        List<Long[]> idEntryidValues = new ArrayList<>(16);
        for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet()) {
            Long orderId = m.getKey();
            if (!unpassOrderId.contains(orderId)) {
                for (Long orderEntryId : m.getValue()) {
                    Long[] orderLong = new Long[2];
                    orderLong[0] = orderId;
                    orderLong[1] = orderEntryId;
                    idEntryidValues.add(orderLong);
                }
            }
        }

        return idEntryidValues;
    }

    private void beforeOrderSplitOm(FormOperate operate, BeforeDoOperationEventArgs e) {
        // Cancels the split when nothing is selected. Otherwise it stores the selected rows' ids
        // as a JSON list in the option variable billSelectRowList and marks isFromMftOrderBill.
        // afterOrderSplitOm reads back that same variable from the operation.
        TreeEntryGrid orderEntry = getView().getControl("treeentryentity");//获取选中行
        int[] selectRows = orderEntry.getSelectRows();
        if (selectRows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        List<Long> billSelectRowList = new ArrayList<>(10);
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", orderEntry.getSelectRows()[i]);
            billSelectRowList.add(entry.getLong("id"));
        }


        if (billSelectRowList.size() > 0) {
            String jsonString = SerializationUtils.toJsonString(billSelectRowList);
            operate.getOption().setVariableValue("billSelectRowList", jsonString);
            operate.getOption().setVariableValue("isFromMftOrderBill", "true");
        } else {
            e.setCancel(true);
        }
    }


    private void afterOrderSplitOm(AfterDoOperationEventArgs e) {
        // Opens the split form only after a successful operation. It passes the flag, the JSON
        // row-id list saved by beforeOrderSplitOm and, when an org is set, its id as mainOrgId.
        boolean isSuccess = e.getOperationResult().isSuccess();
        FormOperate operate = (FormOperate) e.getSource();
        if (isSuccess) {
            FormShowParameter showParameter = OmOrderSplitHelper.splitOrderShowForm();
            showParameter.setCustomParam("isFromMftOrderBill", "true");
            String billSelectRowList = (String) operate.getOption().getVariableValue("billSelectRowList");
            showParameter.setCustomParam("billSelectRowList", billSelectRowList);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (null != org) {
                long mainOrgId = org.getLong("id");
                showParameter.setCustomParam("mainOrgId", mainOrgId);
            }
            this.getView().showForm(showParameter);
        }
    }

}
