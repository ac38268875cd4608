/*
 * Drives the edit form of a manufacturing-order bill. Its tree entry "treeentryentity" has rows
 * that point to a source om_mftorder entry (srcbillentryid) and to a parent row (pid). On load,
 * beforeBindData copies parent links and statuses from the source entries, and afterBindData locks
 * fields by change type and by any purchase orders or purchase requests already raised for those
 * entries. User edits arrive in propertyChanged, which a page-cache flag keeps from running again
 * while the plugin writes values itself. A source bill number can be typed or picked from a list,
 * and both paths use the same filter criteria. Changing the transaction type asks for confirmation
 * and, if accepted, clears the entry rows.
 */
package kd.mmc.om.formplugin.xmftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.om.common.order.consts.OmManuBillConsts;
import kd.mmc.om.common.stock.utils.MetaDataHelper;
import kd.mmc.om.formplugin.order.enums.ChangeTypeEnum;
import kd.mmc.om.formplugin.order.enums.ManuBillBizStatusEnum;
import kd.mmc.om.formplugin.order.enums.ManuBillPlanStatusEnum;
import kd.mmc.om.formplugin.order.enums.ManuBillProductTypeEnum;

/**
 * 生产订单单据编辑界面插件
 */
public class XOmMftOrderEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, HyperLinkClickListener, BeforeF7SelectListener {
    /**
     * Page-cache key for the re-entrancy flag. It holds "true" while the plugin is writing model
     * values, so that propertyChanged ignores the changes those writes trigger.
     */
    private static final String XMFTORDERX = "xommftorderX";
    /**
     * Value written to the flag to reopen propertyChanged. Anything other than "true" has the same
     * effect.
     */
    private static final String FALSE = "false";
    private static Log log = LogFactory.getLog(XOmMftOrderEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加单据体行点击事件监听
        // 单据体行点击事件 查询界面的选中行，改变部分字段的锁定和解锁状态
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        entryGrid.addRowClickListener(this);
        entryGrid.addHyperClickListener(this);
        this.addClickListeners("srcbillid");
        this.addClickListeners("srcbillno");

        // F7 hooks: purorg is limited to a single selection, and supplier cannot be picked until
        // the row has a purchase org.
        BasedataEdit purorg = this.getView().getControl("purorg");
        purorg.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 根据源单分录更新父行id和订单状态
        this.updatePID();
        // The pid and status values copied by updatePID go into the model, so the data-changed
        // flag is cleared to keep them from counting as unsaved user edits.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        // "draw" (select from source) and "newentry" (add row) run the same check: both org and
        // transactiontype must be filled.
        if (StringUtils.equals("draw", op.getOperateKey())) {
            Object org = this.getModel().getValue("org");
            Object tran = this.getModel().getValue("transactiontype");
            StringBuilder err = new StringBuilder();
            if (org == null) {
                err.append(ResManager.loadKDString("生产组织为空，", "XOmMftOrderEdit_0", "mmc-om-formplugin"));
            }
            if (tran == null) {
                err.append(ResManager.loadKDString("生产事务类型为空，", "XOmMftOrderEdit_1", "mmc-om-formplugin"));
            }
            // The message is built from parts. With both fields empty it reads as the org part,
            // then the transaction type part, then the closing part, and the operation is
            // cancelled.
            if (err.length() > 0) {
                err.append(ResManager.loadKDString("不允许选单。", "XOmMftOrderEdit_2", "mmc-om-formplugin"));
                this.getView().showTipNotification(err.toString());
                e.setCancel(true);
            }

        } else if (StringUtils.equals("newentry", op.getOperateKey())) {

            Object org = this.getModel().getValue("org");
            Object tran = this.getModel().getValue("transactiontype");
            StringBuilder err = new StringBuilder();
            if (org == null) {
                err.append(ResManager.loadKDString("生产组织为空，", "XOmMftOrderEdit_0", "mmc-om-formplugin"));
            }
            if (tran == null) {
                err.append(ResManager.loadKDString("生产事务类型为空，", "XOmMftOrderEdit_1", "mmc-om-formplugin"));
            }
            if (err.length() > 0) {
                err.append(ResManager.loadKDString("不允许增行。", "XOmMftOrderEdit_3", "mmc-om-formplugin"));
                this.getView().showTipNotification(err.toString());
                e.setCancel(true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        // Skips changes caused by the plugin's own setValue calls, which set the flag to "true"
        // first.
        if ("true".equals(getPageCache().get(XMFTORDERX))) {
            return;
        }
        // Raised for the whole handler, so setValue calls in the branches below do not re-enter
        // it. It is lowered on each return path.
        getPageCache().put(XMFTORDERX, "true");
        // The changed row is read once, before any setValue below, so the srcbillno branch works
        // on the row the user was editing, whichever row is selected.
        int currentIndex = e.getChangeSet()[0].getRowIndex();
        ChangeData[] changeSet = e.getChangeSet();
        // Each changed row of purorg or supplier is pushed down to that row's editable child rows.
        for (ChangeData changeData : changeSet) {
            switch (key) {
                case "purorg":
                    purOrgChange(changeData, key);
                    break;
                case "supplier":
                    supplierChanged(changeData, key);
                    break;
                default:
                    break;
            }
        }
        if ("transactiontype".equals(key)) {
            DynamicObject newObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldObj = (DynamicObject) e.getChangeSet()[0].getOldValue();
            String oldtran = "";
            // A transaction type cannot be cleared. The old value is written back under the flag,
            // and the flag is lowered before returning.
            if (newObj == null) {
                getPageCache().put(XMFTORDERX, "true");
                this.getModel().setValue("transactiontype", oldObj);
                this.getView().showTipNotification(ResManager.loadKDString("生产事务类型不可清空。", "XOmMftOrderEdit_4", "mmc-om-formplugin"));
                getPageCache().put(XMFTORDERX, FALSE);
                return;
            }

            String newtran = newObj.getPkValue().toString();
            if (oldObj != null) {
                oldtran = oldObj.getPkValue().toString();
            }
            // Both primary keys are kept as strings in the page cache so that confirmCallBack can
            // apply the new one or restore the old one after the dialog closes.
            getPageCache().put("newXOrderObj", newtran);
            getPageCache().put("oldXOrderObj", oldtran);
            // The confirmation appears only when an earlier value existed and its key differs. A
            // first selection on an empty bill goes through without a prompt.
            if (oldObj != null && !newtran.equals(getPageCache().get("oldXOrderObj"))) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tranChange", this);
                String confirmTip = ResManager.loadKDString("切换“生产事务类型”将清除单据信息，确认切换？", "XOmMftOrderEdit_5", "mmc-om-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        } else if ("srcbillno".equals(key)) {
            String orderno = (String) this.getModel().getValue("srcbillno", currentIndex);
            if (!StringUtils.isBlank(orderno)) {
                QFilter filter = new QFilter("billno", "=", orderno);
                // A typed bill number must match the same criteria as the list opened by
                // showBillList (audited, released or confirmed, normal, same org and transaction
                // type, not an opening bill), or the row's source fields are cleared.
                List<QFilter> filters = getOrderFilter();
                filters.add(filter);
                QFilter[] filterArray = new QFilter[filters.size()];
                // The first load only tests whether a bill passes every filter. The match is then
                // loaded in full by primary key before its id and number are written to the row.
                DynamicObject order = BusinessDataServiceHelper.loadSingle("om_mftorder", "", filters.toArray(filterArray));
                if (order == null) {
                    setOrderInfo(null, currentIndex);
                } else {
                    DynamicObject mftOrder = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "om_mftorder");
                    setOrderInfo(mftOrder, currentIndex);
                }
            } else {
                // A blank number clears both srcbillid and srcbillno on the edited row.
                setOrderInfo(null, currentIndex);
            }
        }
        getPageCache().put(XMFTORDERX, FALSE);
    }

    /**
     * Copies a top-level row's new supplier to its child rows. Example: row 0 has pk 100 and rows
     * 1 and 2 have pid 100. If the map marks row 2 false, only rows 0 and 1 are refreshed, and row
     * 2 keeps its own supplier.
     */
    private void supplierChanged(ChangeData changeData, String key) {
        // The editability map runs two queries, so it is built only when the first child row is
        // found.
        Map<Integer, Boolean> rowEditableMap = null;
        DynamicObject dataEntity = changeData.getDataEntity();
        Long pkValue = (Long) dataEntity.getPkValue();
        int rowIndex = changeData.getRowIndex();
        Set<Integer> rowIndexes = new HashSet<>(16);
        rowIndexes.add(rowIndex);
        // beginInit stops these setValue calls from raising change events. For that reason the
        // screen is refreshed row by row with updateView after endInit.
        getModel().beginInit();
        DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < treeentryentity.size(); i++) {
            DynamicObject row = treeentryentity.get(i);
            if (Objects.equals(pkValue, row.getLong("pid"))) {
                rowEditableMap = rowEditableMap == null ? sourcePushPurApplyOrOrder() : rowEditableMap;
                // Rows missing from the map are editable. The map only holds change-type B rows
                // that have a source entry.
                Boolean editable = rowEditableMap.get(i) == null ? Boolean.TRUE : rowEditableMap.get(i);
                if (editable) {
                    getModel().setValue(key, dataEntity.get(key), i);
                    rowIndexes.add(i);
                }
            }
        }
        getModel().endInit();
        for (Integer index : rowIndexes) {
            this.getView().updateView(key, index);
        }
    }

    /**
     * Same propagation as supplierChanged, but for the purchase org. It also clears supplier on
     * the changed row and on every updated child, because a supplier is only valid under a chosen
     * purchase org.
     */
    private void purOrgChange(ChangeData changeData, String key) {

        Map<Integer, Boolean> rowEditableMap = null;
        IDataModel model = this.getModel();
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Long pkValue = (Long) changeData.getDataEntity().getPkValue();
        Set<Integer> rowIndexes = new HashSet<>(16);
        rowIndexes.add(rowIndex);
        model.beginInit();
        model.setValue("supplier", null, rowIndex);
        DynamicObjectCollection treeentryentity = getModel().getEntryEntity("treeentryentity");
        for (int i = 0; i < treeentryentity.size(); i++) {
            DynamicObject row = treeentryentity.get(i);
            if (pkValue.equals(row.getLong("pid"))) {
                rowEditableMap = rowEditableMap == null ? sourcePushPurApplyOrOrder() : rowEditableMap;
                Boolean editable = rowEditableMap.get(i) == null ? Boolean.TRUE : rowEditableMap.get(i);
                if (editable) {
                    model.setValue(key, newValue, i);
                    model.setValue("supplier", null, i);
                    rowIndexes.add(i);
                }
            }
        }
        getModel().endInit();
        for (Integer index : rowIndexes) {
            // Both columns are refreshed because both purorg and supplier were changed while
            // events were off.
            this.getView().updateView("purorg", index);
            this.getView().updateView("supplier", index);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("tranChange", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                int entryNum = getModel().getEntryRowCount("treeentryentity");
                // Rows are deleted from the last one back to the first, so the indexes still to be
                // deleted keep pointing at the same rows.
                for (int i = entryNum - 1; i >= 0; i--) {
                    getModel().deleteEntryRow("treeentryentity", i);
                }
                showEntryDetail();
                // The new key is written back from the cache after the entries are cleared. The
                // flag is not raised here.
                this.getModel().setValue("transactiontype", getPageCache().get("newXOrderObj"));
            } else {
                // Any other result puts back the old key under the flag, so no second confirmation
                // appears.
                getPageCache().put(XMFTORDERX, "true");
                this.getModel().setValue("transactiontype", getPageCache().get("oldXOrderObj"));
                getPageCache().put(XMFTORDERX, FALSE);
            }
        }
    }

    /**
     * Resets entry fields with setValue calls that pass no row index, then locks a fixed set of
     * columns. It runs only after all entry rows have been deleted.
     */
    private void showEntryDetail() {
        this.getModel().setValue("entrymaterial", null);
        this.getModel().setValue("entrybatchno", null);// 生产批号
        this.getModel().setValue("entryauxproperty", null);// 辅助属性
        this.getModel().setValue("entryyieldrate", null);// 采收率
        this.getModel().setValue("entryestscrapqty", null);// 计划废品数量
        this.getModel().setValue("entryinwardept", null);// 收货部门
        this.getModel().setValue("entrywarehouse", null);// 仓库
        this.getModel().setValue("entrylocation", null);// 仓位
        this.getModel().setValue("entryiscontrolqty", null);// 入库控制数量
        this.getModel().setValue("entryinwarmax", null);// 入库超收比例%
        this.getModel().setValue("entryinwarmin", null);// 入库欠缴比例%
        this.getModel().setValue("entryrcvinhighlimit", null);// 收货入库超收上限
        this.getModel().setValue("entryrcvinlowlimit", null);// 收货入库欠缴下限
        this.getModel().setValue("entryoutputoperation", null);// 末道工序号
        this.getModel().setValue("entryrptqty", null);// 已申报数量
        this.getModel().setValue("entryreportqty", null);// 基本单位已申报
        this.getModel().setValue("entryworkwasteqty", null);// 工时废品数量
        this.getModel().setValue("entrymtlcostqty", null);// 物料成本报废
        this.getModel().setValue("entryqualifiedqty", null); // 入库合格数量
        this.getModel().setValue("entryunqualifiedqty", null);// 入库不合格数量
        this.getModel().setValue("entryscrapqty", null);// 入库报废数量
        this.getModel().setValue("entryrepairqty", null);// 入库返修数量
        this.getModel().setValue("entryreworkqty", null);// 入库返工数量
        this.getModel().setValue("entrypickingpairs", null);// 已领料对数
        this.getModel().setValue("entrystockqty", null);// 已入库数量
        this.getModel().setValue("entryquainwaqty", null);// 合格品入库数
        this.getModel().setValue("entryunquainwaqty", null);// 非合格品入库数
        this.getModel().setValue("entryscrinwaqty", null);// 报废品入库数量
        this.getModel().setValue("entryrepinwaqty", null);// 返修品报废入库数量
        this.getModel().setValue("entryplansuretime", null);// 计划确认时间
        this.getModel().setValue("entrytransmittime", null);// 计划下达时间
        this.getModel().setValue("entrystartworktime", null);// 实际开工时间
        this.getModel().setValue("entryendworktime", null);// 实际完工时间
        this.getModel().setValue("entryclosetime", null);// 显式关闭时间
        this.getModel().setValue("entrycompletime", null);// 完成日期
        this.getModel().setValue("entrysourcebilltype", null);// 变更源单类型
        this.getModel().setValue("entrysourcebillnumber", null);// 变更源单编号
        this.getModel().setValue("entrysourceentryseq", null);// 变更源单行号
        this.getModel().setValue("entryunit", null);
        this.getModel().setValue("entryseq", -1);
        this.getModel().setValue("entrybaseunit", null);
        this.getModel().setValue("entrybaseqty", null);
        this.getModel().setValue("entryauxptyunit", null);
        this.getModel().setValue("entryauxptyqty", null);

        lockSomeControls();
    }

    /**
     * 部分字段控制锁定
     */
    private void lockSomeControls() {

        // These calls pass no row index, so they enable or disable by field key rather than for
        // one row.
        this.getView().setEnable(Boolean.FALSE, "entrybatchno");
        this.getView().setEnable(Boolean.FALSE, "entryauxproperty");
        this.getView().setEnable(Boolean.FALSE, "entryinwardept");
        this.getView().setEnable(Boolean.FALSE, "entrywarehouse");
        this.getView().setEnable(Boolean.FALSE, "entrylocation");
        this.getView().setEnable(Boolean.FALSE, "entryiscontrolqty");
        this.getView().setEnable(Boolean.FALSE, "entryinwarmax");
        this.getView().setEnable(Boolean.FALSE, "entryinwarmin");
        this.getView().setEnable(Boolean.FALSE, "entryoutputoperation");
    }

    /**
     * 根据源单分录更新分录父id及订单状态
     */
    private void updatePID() {
        // For each row copied from a source entry, this re-points pid to the row in this bill that
        // copies the source parent, and copies the source entry's statuses.
        DynamicObject xBill = getModel().getDataEntity();
        DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject xBillEntryRow : xBillEntry) {
            // 没有源单分录id,不处理
            String srcEntryID = (String) xBillEntryRow.get("srcbillentryid");
            // Rows with no source entry id were added by hand and keep their own pid and statuses.
            if (srcEntryID.isEmpty()) {
                continue;
            }
            // Runs one query per source-linked row, each matching om_mftorder on the entry id.
            QFilter qFilter = new QFilter("treeentryentity.id", "=", Long.valueOf(srcEntryID));
            DynamicObjectCollection query = QueryServiceHelper.query("om_mftorder", buildSelect(), new QFilter[]{qFilter});
            if (!query.isEmpty()) {
                DynamicObject srcBillEntryRow = query.get(0);
                // Example: source entries 11 and 12, where 12 has pid 11. This bill's row X
                // (srcbillentryid "11", pk 500) and row Y (srcbillentryid "12") give Y a pid of
                // 500.
                Object newPID = getNewPID(srcBillEntryRow);
                if (newPID != null) {
                    xBillEntryRow.set("pid", newPID);
                }
                //订单状态
                xBillEntryRow.set("planstatus", srcBillEntryRow.get("treeentryentity.planstatus"));
                xBillEntryRow.set("taskstatus", srcBillEntryRow.get("treeentryentity.taskstatus"));
                xBillEntryRow.set("kittingstatus", srcBillEntryRow.get("treeentryentity.kittingstatus"));
                xBillEntryRow.set("pickstatus", srcBillEntryRow.get("treeentryentity.pickstatus"));
                xBillEntryRow.set("bizstatus", srcBillEntryRow.get("treeentryentity.bizstatus"));

            }
        }
    }

    /**
     * Builds the select list
     * "treeentryentity.pid,treeentryentity.planstatus,…,treeentryentity.bizstatus". The query
     * returns columns under these dotted names, which updatePID and getNewPID read.
     */
    private String buildSelect() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("treeentryentity").append(".pid,");
        sBuilder.append("treeentryentity").append('.').
                append("planstatus").append(',');
        sBuilder.append("treeentryentity").append('.').
                append("taskstatus").append(',');
        sBuilder.append("treeentryentity").append('.').
                append("kittingstatus").append(',');
        sBuilder.append("treeentryentity").append('.').
                append("pickstatus").append(',');
        sBuilder.append("treeentryentity").append('.').
                append("bizstatus");
        return sBuilder.toString();
    }

    /**
     * Looks for the row in this bill whose source entry id equals the source row's pid and returns
     * that row's primary key. It returns null when the source parent was not copied, for example
     * when the source row is itself top level.
     */
    private Object getNewPID(DynamicObject srcBillEntryRow) {
        DynamicObject xBill = getModel().getDataEntity();
        DynamicObjectCollection xBillEntry = xBill.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject xBillEntryRow : xBillEntry) {
            String srcEntryID = (String) xBillEntryRow.get("srcbillentryid");
            if (srcEntryID.isEmpty()) {
                continue;
            }
            Long srcLongEntryID = Long.parseLong(srcEntryID);
            Long srcPID = (Long) srcBillEntryRow.get("treeentryentity.pid");
            if (srcLongEntryID.equals(srcPID)) {
                return xBillEntryRow.getPkValue();
            }
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 清除无效数据；如果没有分录，单据类型保持可编辑
        getModel().clearNoDataRow();
        getModel().forceClearNoDataRow();
        int billEntryCount = getModel().getEntryRowCount("treeentryentity");
        if (billEntryCount == 0) {
            this.getView().setEnable(true, "billtype");
        } else {
            this.getView().setEnable(false, "billtype");
        }
        // 根据变更类型锁定某些字段
        setEntryEnable();
    }

    /**
     * 根据变更类型锁定某些字段
     */
    private void setEntryEnable() {
        // Applies row-level locks from the change type, then enables or disables purorg and
        // supplier from the purchase-document check.
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        int billEntryCount = getModel().getEntryRowCount("treeentryentity");
        String[] allEntryFields = MetaDataHelper.getAllPropertyName4Entry(dt, "treeentryentity");
        // Change-type B rows lock every entry field except those listed under "a" by
        // OmManuBillConsts.
        String[] entryFieldsToLock = getDifferentFromString(allEntryFields, OmManuBillConsts.getEntryFields("a"));
        for (int i = 0; i < billEntryCount; i++) {
            if ("B".equals(getModel().getValue("changetype", i))) {
                this.getView().setEnable(false, i, entryFieldsToLock);
                String taskStatus = (String) getModel().getValue("taskstatus", i);
                if ("B".equals(taskStatus)) {
                    // A B row whose task status is also "B" additionally has planbegintime locked.
                    this.getView().setEnable(Boolean.FALSE, i, new String[] { "planbegintime" });
                }
            } else if ("C".equals(getModel().getValue("changetype", i))) {
                // Change-type C rows lock every entry field.
                this.getView().setEnable(false, i, allEntryFields);
            }
        }

        // Only rows present in the map get purorg and supplier set explicitly. The enable state of
        // the other rows is left as it is.
        Map<Integer, Boolean> res = sourcePushPurApplyOrOrder();
        for (Map.Entry<Integer, Boolean> rowEnable : res.entrySet()) {
            Integer i = rowEnable.getKey();
            Boolean value = rowEnable.getValue();
            this.getView().setEnable(value, i, new String[] { "purorg" });
            this.getView().setEnable(value, i, new String[] { "supplier" });
        }
    }

    /**
     * 变更类型为B的分录是否允许修改采购组织和供应商，已下推采购订单或采购申请单的行为false
     *
     * @return Map<Integer, Boolean>
     */
    private Map<Integer, Boolean> sourcePushPurApplyOrOrder() {
        // Builds a row-index to editable map for change-type B rows that have a source entry. Rows
        // start as true and become false when a purchase order or purchase request entry
        // references their source entry.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection treeentryentity = dataEntity.getDynamicObjectCollection("treeentryentity");
        Map<Integer, Boolean> res = new HashMap<>(treeentryentity.size());
        //源单分录id -> 行号
        Map<Long, Integer> entrySeqMapper = new HashMap<>(treeentryentity.size());
        for (int i = 0; i < treeentryentity.size(); i++) {
            DynamicObject dynamicObject = treeentryentity.get(i);
            String srcbillentryid = dynamicObject.getString("srcbillentryid");
            if (StringUtils.isBlank(srcbillentryid)) {
                continue;
            }
            String changetype = dynamicObject.getString("changetype");
            if (Objects.equals(changetype, "B")) {
                // Example: row 0 (B, source 11), row 1 (A), row 2 (B, source 12). The map {11→0,
                // 12→2} gives res = {0:true, 2:true}.
                entrySeqMapper.put(Long.valueOf(srcbillentryid), i);
                res.put(i, true);
            }
        }
        log.info("收集分录行得到的结果" + entrySeqMapper);
        // With no qualifying rows, the empty map is returned and no query runs.
        if (entrySeqMapper == null || entrySeqMapper.size() == 0) {
            return res;
        }
        //按生产订单分录id过滤
        QFilter pmOutPurOrderOrApplyFilter = new QFilter("billentry.mftorderentryid", "in", entrySeqMapper.keySet());
        String billEntryMft = "billentry.mftorderentryid";

        //采购订单
        try (DataSet pmOutOrder = QueryServiceHelper.queryDataSet("query_pmPurOutOrder",
                "pm_purorderbill", billEntryMft, pmOutPurOrderOrApplyFilter.toArray(), null);
             //采购申请单
             DataSet pmApplyOrder = QueryServiceHelper.queryDataSet("query_pmApplyOrder", "pm_purapplybill",
                     billEntryMft, pmOutPurOrderOrApplyFilter.toArray(), null)) {
            if (pmOutOrder.isEmpty() && pmApplyOrder.isEmpty()) {
                return res;
            }
            while (pmOutOrder.hasNext()) {
                Row next = pmOutOrder.next();
                String srcbillentryid = next.getString(billEntryMft);
                // Continuing the example: a purchase order entry with mftorderentryid 12 sets row
                // 2 to false, giving {0:true, 2:false}. Repeated hits only write false again.
                if (entrySeqMapper.containsKey(Long.valueOf(srcbillentryid))) {
                    Integer rowIndex = entrySeqMapper.get(Long.valueOf(srcbillentryid));
                    res.put(rowIndex, false);
                }
            }
            while (pmApplyOrder.hasNext()) {
                Row next = pmApplyOrder.next();
                String srcbillentryid = next.getString(billEntryMft);
                if (entrySeqMapper.containsKey(Long.valueOf(srcbillentryid))) {
                    Integer rowIndex = entrySeqMapper.get(Long.valueOf(srcbillentryid));
                    res.put(rowIndex, false);
                }
            }
        }
        return res;
    }

    /**
     * Returns the entries of s1 that are not in s2. Going through HashSet drops duplicates and
     * does not keep the original order.
     */
    private String[] getDifferentFromString(String[] s1, String[] s2) {
        HashSet<String> hs1 = new HashSet<>(Arrays.asList(s1));
        HashSet<String> hs2 = new HashSet<>(Arrays.asList(s2));
        hs1.removeAll(hs2);
        return hs1.toArray(new String[0]);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        RowDataEntity[] rows = e.getRowDataEntities();
        if ("treeentryentity".equals(entryName)) {
            // 子行带出父行的srcbillno和srcbillid
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
            // 父行按id存放
            Map<Long, Map<String, Object>> idMap = new HashMap<>(4);
            // Collects top-level rows (pid 0) by id with their source bill number and id, so newly
            // added child rows can take these values from their parent.
            for (DynamicObject entry : entryEntity) {
                long id = entry.getLong("id");
                long pid = entry.getLong("pid");
                if (pid == 0) {
                    Map<String, Object> data = new HashMap<>(2);
                    data.put("srcbillno", entry.get("srcbillno"));
                    data.put("srcbillid", entry.get("srcbillid"));
                    idMap.put(id, data);
                }
            }
            for (RowDataEntity row : rows) {
                DynamicObject dataEntity = row.getDataEntity();
                long pid = dataEntity.getLong("pid");
                int rowIndex = row.getRowIndex();
                // Added child rows whose parent is top level get the parent's srcbillno and
                // srcbillid. Top-level additions and rows whose parent is missing from the map are
                // left unchanged.
                if (pid != 0) {
                    Map<String, Object> data = idMap.get(pid);
                    if (null != data) {
                        getModel().setValue("srcbillno", data.get("srcbillno"), rowIndex);
                        getModel().setValue("srcbillid", data.get("srcbillid"), rowIndex);
                    }
                }
                // 新增行的变更类型只能是'新增'
                getModel().setValue("changetype", "A", rowIndex);
            }
        }
    }

    /**
     * On rows whose change type is MODIFY or CANCEL, locks the fields listed by getOtherFields (by
     * key, no row index), then sets the storage-location lock from the warehouse.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        int row = evt.getRow();
        if ("treeentryentity".equals(entryGrid.getKey())) {
            String changeType = (String) getModel().getValue("changetype", row);
            if (ChangeTypeEnum.MODIFY.getValue().equals(changeType) || ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                this.getView().setEnable(Boolean.FALSE, OmManuBillConsts.getOtherFields());
                unlockLocation(row);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control sourceField = (Control) evt.getSource();
        // Only the srcbillno control opens a list. A click on srcbillid has no effect.
        if (StringUtils.equals(sourceField.getKey(), "srcbillno")) {
            this.showBillList(sourceField.getKey());
        }
    }

    /**
     * Opens a single-select om_mftorder list filtered to audited, released or confirmed, normal,
     * non-opening bills of the form's org and transaction type. The chosen bill is returned to
     * closedCallBack.
     */
    private void showBillList(String sourcekey) {

        // 根据字段确定源单实体
        String entityNumber = null;
        if (StringUtils.equalsIgnoreCase(sourcekey, "srcbillno")) {
            entityNumber = "om_mftorder";
        }
        if (!StringUtils.isEmpty(entityNumber)) {
            // 仅显示已审核、计划下达或计划确认、业务状态为正常、非期初的生产订单
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("billstatus", "=", "C"));
            qFilters.add(
                    new QFilter("treeentryentity.planstatus", "in", new Object[]{ManuBillPlanStatusEnum.TRANSMIT.getValue(), ManuBillPlanStatusEnum.PLANSURE.getValue()}));
            qFilters.add(new QFilter("treeentryentity.bizstatus", "=", ManuBillBizStatusEnum.NORMAL.getValue()));
            qFilters.add(new QFilter("isinitbill", "=", false));
            // 事务类型
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontype");
            QFilter transFilter;
            // An empty transaction type or org filters on id 0 instead of being dropped, so the
            // list is never widened beyond the form's own values.
            if (tran != null) {
                transFilter = new QFilter("transactiontype", "=", tran.getPkValue());
            } else {
                transFilter = new QFilter("transactiontype", "=", 0L);
            }
            qFilters.add(transFilter);
            // 组织
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            QFilter orgFilter;
            if (org != null) {
                orgFilter = new QFilter("org", "=", org.getPkValue());
            } else {
                orgFilter = new QFilter("org", "=", 0L);
            }
            qFilters.add(orgFilter);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            // The callback's action id is the field key, which closedCallBack compares against
            // "srcbillno".
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        String actionKey = e.getActionId();
        // The returned bill is written to the row selected in the grid when the list closes.
        int currentRowIndex = getSelectEntryRowIndex();
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // The list is single-select, so only the first returned row is used.
            Object pk = rows.get(0).getPrimaryKeyValue();
            if (StringUtils.equalsIgnoreCase("srcbillno", actionKey)) {
                // The bill is reloaded to confirm it still exists before its key and number are
                // written.
                DynamicObject mftorder = BusinessDataServiceHelper.loadSingle(pk, "om_mftorder");
                if (mftorder != null) {
                    // The flag keeps propertyChanged from running the typed-number lookup on a
                    // value that came from the filtered list.
                    this.getPageCache().put(XMFTORDERX, "true");
                    getModel().setValue("srcbillid", rows.get(0).getPrimaryKeyValue().toString(), currentRowIndex);
                    getModel().setValue("srcbillno", rows.get(0).getBillNo(), currentRowIndex);
                    this.getPageCache().put(XMFTORDERX, FALSE);
                }
            }
        }
    }

    /**
     * Returns the first selected grid row, or -1 when no row is selected.
     */
    public int getSelectEntryRowIndex() {

        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if ((selectRows != null) && (selectRows.length > 0)) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {

        String operationKey = evt.getOperateKey();
        if ("save".equals(operationKey)) {
            // Locks are applied again after saving, because saving can change row data such as the
            // change type.
            this.setEntryEnable();
        }
        // The row operations below act on the selected row. Without a selection they are skipped.
        int rowIndex = getSelectEntryRowIndex();
        if (rowIndex == -1) {
            return;
        }
        if (StringUtils.equalsIgnoreCase(operationKey, "cancelentry")) {
            // A cancelled row is marked change type C. The next setEntryEnable call then locks all
            // of its fields.
            getModel().setValue("changetype", "C", rowIndex);
        }
        if (StringUtils.equalsIgnoreCase(operationKey, "insertentry")) {
            String producttype = (String) this.getModel().getValue("producttype", rowIndex);
            //插入行时，非主产品行的源单编号不可编辑
            if (!ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                this.getView().setEnable(false, rowIndex, new String[] { "srcbillno" });
            }
        }
    }

    private List<QFilter> getOrderFilter() {
        // The same criteria as showBillList, but org and transaction type are compared through
        // ".id". A new mutable list is returned so that the caller can add the billno filter.
        QFilter planFilter = new QFilter("treeentryentity.planstatus", "in", new String[]{ManuBillPlanStatusEnum.TRANSMIT.getValue(), ManuBillPlanStatusEnum.PLANSURE.getValue()});
        QFilter bizFilter = new QFilter("treeentryentity.bizstatus", "=", ManuBillBizStatusEnum.NORMAL.getValue());
        QFilter auditFilter = new QFilter("billstatus", "=", "C");
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontype");
        QFilter transFilter;
        if (tran != null) {
            transFilter = new QFilter("transactiontype.id", "=", tran.getPkValue());
        } else {
            transFilter = new QFilter("transactiontype.id", "=", 0L);
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        QFilter orgFilter;
        if (org != null) {
            orgFilter = new QFilter("org.id", "=", org.getPkValue());
        } else {
            orgFilter = new QFilter("org.id", "=", 0L);
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(planFilter);
        filters.add(bizFilter);
        filters.add(auditFilter);
        filters.add(new QFilter("isinitbill", "=", false));
        filters.add(transFilter);
        filters.add(orgFilter);
        return filters;
    }

    /**
     * A null order clears both source fields. Otherwise the primary key is stored as a string in
     * srcbillid, matching the format of the list callback.
     */
    private void setOrderInfo(DynamicObject order, int currentRowIndex) {
        if (order == null) {
            this.getModel().setValue("srcbillid", null, currentRowIndex);
            this.getModel().setValue("srcbillno", null, currentRowIndex);
        } else {
            this.getModel().setValue("srcbillid", order.getPkValue().toString(), currentRowIndex);
            this.getModel().setValue("srcbillno", order.get("billno"), currentRowIndex);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        // Opens the source bill read-only in a new main tab. Rows without a srcbillid do nothing.
        if (StringUtils.equals("srcbillno", event.getFieldName())) {
            Object srcBillId = this.getModel().getValue("srcbillid", event.getRowIndex());
            if (srcBillId != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("om_mftorder");
                showParameter.setPkId(srcBillId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }

    }

    /**
     * Reads "warehouse" with no row index and turns the entrylocation column on only when that
     * warehouse has location management enabled. With no warehouse, the current enable state is
     * kept.
     */
    private void unlockLocation(int rowindex) {
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse");
        if (warehouse == null) {
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
        boolean isopenlocation = warehouse.getBoolean("isopenlocation");
        if (isopenlocation) {
            this.getView().setEnable(Boolean.TRUE, "entrylocation");
        } else {
            this.getView().setEnable(Boolean.FALSE, "entrylocation");
        }
    }

    /**
     * Runs before imported data is applied. For each imported bill, every non-null treeentryentity
     * JSON row passes through the fill-in step.
     */
    public void initImportData(InitImportDataEventArgs e) {

        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if ((null == sourceDataList) || (sourceDataList.size() <= 0)) {
            return;
        }

        for (Map<String, Object> sourceData : sourceDataList) {
            // 处理分录
            JSONArray arrEntrys = (JSONArray) sourceData.get("treeentryentity");
            if (arrEntrys == null) {
                continue;
            }
            for (int i = 0; i < arrEntrys.size(); i++) {
                JSONObject entryObj = arrEntrys.getJSONObject(i);
                if (entryObj == null) {
                    continue;
                }

                this.autoFillDataFromImport(entryObj, sourceData);
            }

        }
    }

    private void autoFillDataFromImport(JSONObject entryObj, Map<String, Object> sourceData) {

        autoFillPlanPrepareTime(entryObj);
    }

    private void autoFillPlanPrepareTime(JSONObject entryObj) {

        // Fills only a missing planpreparetime, copying the planned start. Example:
        // {planbegintime: T} becomes {planbegintime: T, planpreparetime: T}. An existing value is
        // left as it is.
        Object planpreparetimeobj = entryObj.get("planpreparetime");
        Object planbegintime = entryObj.get("planbegintime");
        if ((planpreparetimeobj == null) && (planbegintime != null)) {
            entryObj.put("planpreparetime", planbegintime);
        }

    }

    /**
     * <p>
     * 采购组织单选；未选采购组织时不允许选择供应商
     * </p>
     *
     * @param e 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        Control con = (Control) e.getSource();
        // Only purorg and supplier are handled; other F7 fields open without changes.
        String key = con.getKey();
        // 按当前操作的控件分别处理
        switch (key) {
            case "purorg":
                beforePurOrgF7Select(e);
                break;
            case "supplier":
                beforeSupplierF7Select(e);
                break;
            default:
                break;
        }
    }

    private void beforePurOrgF7Select(BeforeF7SelectEvent e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Single selection applies only when the F7 opens as a list.
        if (formShowParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) formShowParameter;
            // 设置为单选
            listShowParameter.setMultiSelect(false);
        }
    }

    private void beforeSupplierF7Select(BeforeF7SelectEvent e) {
        int row = e.getRow();
        // Uses the purchase org of the row that opened the F7. If the row has none, the supplier
        // picker does not open and a hint is shown.
        Object value = this.getModel().getValue("purorg", row);
        if (value == null) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择采购组织。", "OMMftOrderEdit_21", "mmc-om-formplugin"));
        }
    }
}
