/*
 * Adds list behaviour for outsourced manufacturing orders (`om_mftorder`): a refresh after status
 * operations, a kit-availability (`startCPS`) run on selected order entries, six push buttons that
 * open a conversion form, and an order-split entry point. The `cps_count` flow spans three calls:
 * `afterDoOperation` opens a plan picker, `closedCallBack` checks the selected entries against the
 * plan's data source, and `confirmCallBack` finishes a partially passing run. State for that last
 * step passes through the page cache keys `idEntryidValues` and `planproid`. The split flow stores
 * the selected entry ids in the operation option variable `billSelectRowList` in
 * `beforeDoOperation` and reads them back after the operation.
 */
package kd.mmc.om.formplugin.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.om.business.helper.OmOrderSplitHelper;
import kd.mmc.om.common.order.OrderBusinessHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

public class OMMftOrderList extends AbstractListPlugin {
    /**
     * Control key of the list grid; every handler reads the user's selected rows through this
     * control.
     */
    private static final String BILLLISTAP = "billlistap";
    //需要刷新列表的按钮
    private static final String[] OP_KEYS = {"invalid", "planconfirm", "transmit", "untransmit", "beginwork", "unbeginwork", "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial"};


    /**
     * Only `ordersplitom` is handled here. It runs before the operation so the selected entry ids
     * travel with the operation's option and are still there when `afterDoOperation` opens the
     * split form.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            //委外工单拆分
            case "ordersplitom":
                //记录选择的单据行处理入参
                beforeOrderSplitOm(operate);
                break;
        }
    }

    /**
     * Three independent key checks run in turn: a list refresh for the keys in `OP_KEYS`, a plan
     * picker for `cps_count`, and the split form for `ordersplitom`.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        BillList billList = getView().getControl(BILLLISTAP);
        // 当前执行的操作key
        String key = e.getOperateKey();
        // 根据操作key，判断是否需要刷新列表数据
        if (Arrays.asList(OP_KEYS).contains(key)) {
            // Reloads the grid so that statuses changed by the operation are shown without a
            // manual refresh.
            billList.refresh();
        }
        //委外工单计算齐套运算分析-->选择齐套运算方案
        if ("cps_count".equals(key)) {
            //过滤条件构造
            List<QFilter> filters = new ArrayList<>();
            // 单据状态=已审核
            filters.add(new QFilter("status", "=", "C"));
            // 使用状态=使用
            filters.add(new QFilter("enable", "=", "1"));
            // 调用列表显示参数对象
            ListShowParameter showParameter = ShowFormHelper.createShowListForm(
                    "mrp_cps_planpro", false);
            // 添加过滤条件
            showParameter.getListFilterParameter().setQFilters(filters);
            // 回调到closedCallBack
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            // The callback action id is the operation key itself, so `closedCallBack` matches on
            // the literal `cps_count`.
            showParameter.setCloseCallBack(closeCallBack);
            // 弹出选择页面
            getView().showForm(showParameter);
        }
        //委外工单拆分入口
        if ("ordersplitom".equals(key)) {
            // A failed split operation opens nothing, because the form is shown only when the
            // operation result succeeds.
            boolean isSuccess = e.getOperationResult().isSuccess();
            if (isSuccess) {
                //打开工单拆分界面
                afterOrderSplitOm((FormOperate) e.getSource());
            }
        }
    }

    /**
     * Uses the plan chosen in the picker to decide which selected orders may run. It finds the
     * plan's supply entry whose resource number is `om_mftorder`, reads every entry id that data
     * source yields, and keeps only orders whose selected entries all appear there. If all orders
     * pass, the service starts at once; if some pass, the user is asked to confirm; if none pass,
     * a tip is shown.
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        //齐套方案
        if (e.getReturnData() != null && "cps_count".equals(actionKey)) {
            //齐套计算对应的方案pk
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // Only the first returned row is read, so exactly one plan is taken from the picker.
            Object pk = rows.get(0).getPrimaryKeyValue();
            //选中的单据的pk
            BillList billList = getView().getControl(BILLLISTAP);
            ListSelectedRowCollection selects = billList.getSelectedRows();
            Map<Long, Set<Long>> selectOrderIdMap = new HashMap<>(16);
            Map<Long, String> billNoMap = new HashMap<>(16);
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                Object entryPk = row.getEntryPrimaryKeyValue();
                // The check is per entry, so a row without an entry key cannot be matched against
                // the data source and the whole run is stopped.
                if (entryPk == null) {
                    throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。",
                            "OMMftOrderList_24", "mmc-om-formplugin"));
                }
                // Groups the selected entries by their order id; several selected rows of one
                // order share one set.
                Long orderId = (Long) row.getPrimaryKeyValue();
                Set<Long> set = selectOrderIdMap.get(orderId);
                if (set == null) {
                    set = new HashSet<>(16);
                }
                set.add((Long) entryPk);
                selectOrderIdMap.put(orderId, set);
                // Keeps the bill number per order so that failing orders can be named in the
                // confirm message.
                billNoMap.put(orderId, row.getBillNo());
            }
            // Stays 0 when no supply entry of the plan points at `om_mftorder`; that sentinel is
            // tested below.
            Long dataSourceId = 0L;
            DynamicObjectCollection query = QueryServiceHelper.query("mrp_cps_planpro",
                    "number,scentryentity.entryisscmrpoperat,scentryentity.resourceregisters,scentryentity.entrysupplyres,scentryentity.entrysupplyres.number",
                    new QFilter[]{new QFilter("id", QCP.equals, pk)});
            //查找方案中供应资源为委外工单的数据源
            for (DynamicObject queryEntry : query) {
                // One query row comes back per plan entry; if several entries match, the last one
                // read wins.
                if ("om_mftorder".equals(queryEntry.getString("scentryentity.entrysupplyres.number"))) {
                    dataSourceId = queryEntry.getLong("scentryentity.resourceregisters");
                }
            }
            // 齐套分析方案的供应数据源中未配置委外工单
            if ("0".equals(dataSourceId.toString())) {
                getView().showErrorNotification(String.format(
                        ResManager.loadKDString("您指定的齐套分析方案【%1$s】中的供应参数数据源配置不包括委外工单。", "OMMftOrderList_25", "mmc-om-formplugin"), query.get(0).getString("number")));
                return;
            }
            // Runs the registered data source; its rows carry the order entry ids that satisfy the
            // plan's conditions.
            DataSet dataSetByModel = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null);
            //获取所有的billentryid
            Iterator<Row> iterator = dataSetByModel.iterator();
            Set<Long> billEntryIdSet = new HashSet<>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // Collects the entry ids produced by the data source; membership in this set is
                // the pass test for each selected entry.
                billEntryIdSet.add(row.getLong("entryentity.billentryid"));
            }
            // Releases the data set once all ids have been copied into the set.
            dataSetByModel.close();
            Set<String> unpassOrderNo = new HashSet<>(16);
            // Besides returning the passing pairs, this fills `unpassOrderNo` with the bill
            // numbers of the failing orders.
            List<Long[]> idEntryidValues = getOrderIdEntryIdList(billEntryIdSet, selectOrderIdMap, billNoMap, unpassOrderNo);
            // An empty failure set means every selected order passed, so the service runs on all
            // returned pairs.
            if (unpassOrderNo.isEmpty()) {
                // 调用齐套服务
                Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp",
                        "IRunCPSService", "startCPS", new Object[]{pk, "om_mftorder", idEntryidValues});
                // 打开齐套计算日志
                if (resId != null) {
                    // Opens the calculation log record returned by the service, read-only, in a
                    // new main tab.
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("mrp_cps_calc_log");
                    showParameter.setPkId(resId);
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setStatus(OperationStatus.VIEW);
                    getView().showForm(showParameter);
                }
            } else if (billNoMap.size() > unpassOrderNo.size()) {
                // The pairs are turned into JSON because the page cache stores strings;
                // `confirmCallBack` rebuilds the `Long[]` list from it.
                JSONArray jsonArray = new JSONArray();
                for (Long[] orderInfo : idEntryidValues) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderid", orderInfo[0]);
                    jsonObject.put("orderentryid", orderInfo[1]);
                    jsonArray.add(jsonObject);
                }
                // 把idEntryidValues放入界面缓存中
                getView().getPageCache().put("idEntryidValues", jsonArray.toString());
                // The plan key is cached as text and later read back with `Long.parseLong`, so it
                // must be numeric.
                getView().getPageCache().put("planproid", pk.toString());
                // 构造ConfirmCallbackListener
                ConfirmCallBackListener callback = new ConfirmCallBackListener("startCPSConfirm", this);
                // 弹出确认对话框
                getView().showConfirm(String.format(ResManager.loadKDString("选中%1$s条单据，有%2$s条不符合齐套分析方案条件，单据编号为%3$s。是否继续计算？",
                                "OMMftOrderList_26",  "mmc-om-formplugin"), billNoMap.size(),
                        unpassOrderNo.size(), unpassOrderNo.toString()), MessageBoxOptions.YesNo, callback);
            } else if (billNoMap.size() == unpassOrderNo.size()) {
                getView().showTipNotification(ResManager.loadKDString("当前选中的工单数据均不符合齐套分析方案的数据源条件。", "OMMftOrderList_27",  "mmc-om-formplugin"));
            }
        }
    }

    // 重写基类的confirmCallBack方法
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Continues only for the `startCPSConfirm` dialog and a Yes answer; the pairs and plan id
        // come from the page cache written in `closedCallBack` just before the dialog opened.
        super.confirmCallBack(e);
        if ("startCPSConfirm".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())) {
            // 用户确认后，对符合条件的工单分录继续齐套计算
            String jsonstring = getView().getPageCache().get("idEntryidValues");
            // Rebuilds the `[orderId, entryId]` pairs in the same field order they were written
            // under `orderid` and `orderentryid`.
            JSONArray jsonArray = JSONArray.parseArray(jsonstring);
            List<Long[]> idEntryidValues = new ArrayList<>(16);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                Long[] orderLong = new Long[2];
                orderLong[0] = jsonObject.getLong("orderid");
                orderLong[1] = jsonObject.getLong("orderentryid");
                idEntryidValues.add(orderLong);
            }
            // The plan id comes back as a string and is parsed to `Long` to match the argument
            // shape of the direct call in `closedCallBack`.
            String planproid = getView().getPageCache().get("planproid");
            // 调用齐套服务
            Long resId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp",
                    "IRunCPSService", "startCPS", new Object[]{Long.parseLong(planproid), "om_mftorder", idEntryidValues});
            // 打开齐套计算日志
            if (resId != null) {
                // Same log display as in `closedCallBack`, so both paths end the same way.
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
     * Works in two passes. The first pass marks an order failed if any one of its selected entries
     * is missing from the data source ids. The second pass emits one `[orderId, entryId]` pair per
     * entry of the remaining orders. Example: order 10 with entries {1,2}, order 11 with entry
     * {3}, source ids {1,2}: order 11 fails, and the pairs are [10,1] and [10,2].
     */
    private List<Long[]> getOrderIdEntryIdList(Set<Long> billEntryIdSet, Map<Long, Set<Long>> selectOrderIdMap,
        Map<Long, String> billNoMap, Set<String> unpassOrderNo) {
        // 计算不符合齐套分析方案条件的工单id
        Set<Long> unpassOrderId = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> m : selectOrderIdMap.entrySet()) {
            Long orderId = m.getKey();
            Set<Long> orderEntryIdSet = m.getValue();
            for (Long orderEntryId : orderEntryIdSet) {
                if (!billEntryIdSet.contains(orderEntryId)) {
                    //分录不在数据源结果中，整张工单视为不符合齐套分析方案条件
                    unpassOrderId.add(orderId);
                    // The same bill number may be added once per missing entry; the set keeps it
                    // only once.
                    unpassOrderNo.add(billNoMap.get(orderId));
                }
            }
        }
        // The pair order follows `HashMap` iteration, not the order in which rows were selected.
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

    /**
     * All six push buttons share one handler; the item key is passed on as the push type.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "ompushpick":
            case "ompushreceive":
            case "ompushreturn":
            case "ompushomcmplin":
            case "ompushtrans":
            case "ompushreq":
                pushPick(itemKey);
                break;
        }
    }

    /**
     * Needs at least one selected row. Receive and `omcmplin` pushes swap the selection for the
     * linked purchase order entries. Pick, return, requisition and transfer pushes first pass
     * `pushCheck`, then get their parameter from `MftOrderToProorderUtil`. Every path that does
     * not return early serializes the parameter and opens the conversion form.
     */
    private void pushPick(String type) {
        BillList billList = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        IFormView view = getView();
        if (null == selects || selects.size() == 0) {
            getView().showMessage(ResManager.loadKDString("请选择要执行的数据。", "OMMftOrderList_9",  "mmc-om-formplugin"));
            return;
        }
        ConvertOpParameter opParameter = null;
        if ("ompushreceive".equals(type) || "ompushomcmplin".equals(type)) {
            opParameter = OrderBusinessHelper.getReceiveConvertOpParameter(type);
            // The receive parameter's selected rows are replaced with purchase order entries found
            // through the selected order entries.
            ListSelectedRowCollection selectedRows = getListSelectedRows(selects);
            if (selectedRows.isEmpty()) {
                getView().showMessage(ResManager.loadKDString("委外工单下游无采购订单数据。", "OMMftOrderList_8",  "mmc-om-formplugin"));
                return;
            }
            opParameter.setSelectedRows(selectedRows);
            if (opParameter != null && opParameter.getSelectedRows().size() == 0) {
                getView().showMessage(ResManager.loadKDString("委外工单关联的采购订单不存在需要下推的数据。", "OMMftOrderList_10",  "mmc-om-formplugin"));
                return;
            }
        } else if ("ompushpick".equals(type) || "ompushreturn".equals(type)) {
            // 领料、退料下推
            StringBuilder errorMsg = pushCheck(selects);
            //处理错误信息
            if (errorMsg.length() > 0) {
                getView().showMessage(ResManager.loadKDString("委外工单领料失败。", "OMMftOrderList_11",  "mmc-om-formplugin"), errorMsg.toString(), null);
                return;
            }
            // The parameter is built from the current view for the given push type; an empty
            // result selection stops the push with a message.
            opParameter = MftOrderToProorderUtil.buildParameter(view, null, type);
            if (opParameter != null && opParameter.getSelectedRows().size() == 0) {
                getView().showMessage(ResManager.loadKDString("委外工单关联的委外组件清单无下推数据。", "OMMftOrderList_12",  "mmc-om-formplugin"));
                return;
            }
        } else if ("ompushreq".equals(type)) {
            StringBuilder errorMsg = pushCheck(selects);
            //处理错误信息
            if (errorMsg.length() > 0) {
                getView().showMessage(ResManager.loadKDString("委外工单领料申请失败。", "OMMftOrderList_23", "mmc-om-formplugin"), errorMsg.toString(), null);
                return;
            }
            opParameter = MftOrderToProorderUtil.buildParameter(view, null, type);
            if (opParameter != null && opParameter.getSelectedRows().size() == 0) {
                getView().showMessage(ResManager.loadKDString("委外工单关联的委外组件清单无下推数据。", "OMMftOrderList_12", "mmc-om-formplugin"));
                return;
            }
        } else if ("ompushtrans".equals(type)) {
            StringBuilder errorMsg = pushCheck(selects);
            //处理错误信息
            if (errorMsg.length() > 0) {
                getView().showMessage(ResManager.loadKDString("委外工单调拨失败。", "OMMftOrderList_21", "mmc-om-formplugin"), errorMsg.toString(), null);
                return;
            }
            opParameter = MftOrderToProorderUtil.buildParameter(view, null, type);
            if (opParameter != null && opParameter.getSelectedRows().size() == 0) {
                getView().showMessage(ResManager.loadKDString("委外工单关联的委外组件清单无下推数据。", "OMMftOrderList_12",  "mmc-om-formplugin"));
                return;
            }
        }
        // Serialized to JSON so the conversion form can receive the parameter as the `opparam`
        // custom parameter.
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getCustomParams().put("opparam", opParameterJson);
        // Shown modally, so the list waits until the conversion dialog is closed.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "OMMftOrderList_13",  "mmc-om-formplugin"));
        showParameter.setFormId("mft_botp_convertop");
        getView().showForm(showParameter);
    }

    /**
     * Collects the distinct non-null entry keys of the selection, then finds the purchase order
     * entries whose `billentry.mftorderentryid` is one of them. It returns one row per purchase
     * order entry, and an empty collection when no entry keys or no links are found.
     */
    private ListSelectedRowCollection getListSelectedRows(ListSelectedRowCollection selects) {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        Set<Object> entryPks = new HashSet<>(4);
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            Object entryPk = row.getEntryPrimaryKeyValue();
            if (entryPk != null) {
                entryPks.add(entryPk);
            }
        }

        if (!entryPks.isEmpty()) {
            QFilter qFilter = new QFilter("billentry.mftorderentryid", QCP.in, entryPks);
            QFilter[] qFilters = {qFilter};
            String algoStr = "omQueryPur";
            // Try-with-resources closes the data set even if reading a row throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoStr, "pm_purorderbill", "id,billentry.id", qFilters, null)) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    ListSelectedRow row = new ListSelectedRow(next.get("id"));
                    // Marks each row as an entry-level selection on `billentry`, so the conversion
                    // acts on those entries, not on whole purchase orders.
                    row.setEntryEntityKey("billentry");
                    row.setEntryPrimaryKeyValue(next.get("billentry.id"));
                    selectedRows.add(row);
                }
            }
        }
        return selectedRows;
    }

    /**
     * 校验工单是否满足领料，领料申请、组件退料、调拨公共检验
     *
     * @param selects
     */
    private StringBuilder pushCheck(ListSelectedRowCollection selects) {
        // An empty result means every row passed, or nothing was selected; callers treat any text
        // as failure and show it.
        StringBuilder errorMsg = new StringBuilder();
        if (!selects.isEmpty()) {
            Set<Object> entryPkSet = new HashSet<>(selects.size());
            for (ListSelectedRow row : selects) {
                Object entryPk = row.getEntryPrimaryKeyValue();
                if (entryPk != null) {
                    entryPkSet.add(entryPk);
                }
            }
            // If no selected row has an entry key, a single message is returned at once and no
            // query is run.
            if (entryPkSet.isEmpty()) {
                errorMsg.append(ResManager.loadKDString(
                        "无法获取单据分录的主键，请检查列表数据的准确性。", "OMMftOrderList_22",  "mmc-om-formplugin"));
                return errorMsg;
            }
            // Loads the status fields of exactly the selected order entries, one data set row per
            // entry.
            QFilter qfilter = new QFilter("treeentryentity.id", QCP.in, entryPkSet);

            try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-OMMftOrderList-getDataMap", "om_mftorder", "billno,"
                    + "treeentryentity.id entryid," + "treeentryentity.producttype producttype ," + "treeentryentity.planstatus planstatus ,"
                    + "treeentryentity.bizstatus bizstatus ," + "treeentryentity.seq seq", new QFilter[]{qfilter}, "")) {
                while (ds.hasNext()) {
                    Row dsRow = ds.next();
                    // 产品类型=主产品
                    String producttype = dsRow.getString("producttype");
                    // 计划状态=下达
                    String planstatus = dsRow.getString("planstatus");
                    // 业务状态 = 正常
                    String bizstatus = dsRow.getString("bizstatus");
                    // Each failed condition adds one reason, joined by ";". Example: a row with
                    // bizstatus "B" and planstatus "A" but producttype "C" gets two reasons.
                    StringJoiner rowErrorMsg = new StringJoiner(";");
                    if (!"C".equals(producttype)) {
                        rowErrorMsg.add(ResManager.loadKDString("产品类型不为主产品",
                                "OMMftOrderList_14", "mmc-om-formplugin"));
                    }
                    if (!"A".equals(bizstatus)) {
                        rowErrorMsg.add(ResManager.loadKDString("业务状态不为“正常”",
                                "OMMftOrderList_15", "mmc-om-formplugin"));
                    }
                    if (!"C".equals(planstatus)) {
                        rowErrorMsg.add(ResManager.loadKDString("计划状态不为“下达”",
                                "OMMftOrderList_16", "mmc-om-formplugin"));
                    }
                    if (rowErrorMsg.length() > 0) {
                        // Prefixes the reasons with the bill number and entry seq; each failing
                        // row becomes one line ending in "。" and a newline.
                        String msg = String.format(ResManager.loadKDString("委外工单%1$s第%2$s行:", "OMMftOrderList_20",  "mmc-om-formplugin"),
                                dsRow.getString("billno"),
                                dsRow.getInteger("seq"));
                        StringBuilder sb = new StringBuilder();
                        sb.append(msg);
                        sb.append(rowErrorMsg);
                        sb.append("。");
                        sb.append("\n");
                        errorMsg.append(sb);
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * Reads each selected row's entry key as a long id and stores the list as JSON in the
     * operation option variable `billSelectRowList`. When nothing is selected no variable is set,
     * and `afterOrderSplitOm` then falls back to an empty string.
     */
    private void beforeOrderSplitOm(FormOperate operate) {
        BillList orderBillList = getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = orderBillList.getSelectedRows();
        List<Long> billSelectRowList = new ArrayList<>(10);
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            // Every selected row must carry an entry key, which is parsed to a long id; a row
            // without one stops the split with a message.
            if (row.getEntryPrimaryKeyValue() == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。",
                        "OMMftOrderList_24", "mmc-om-formplugin"));
            }
            // Going through `toString` accepts a `Long` or a numeric string key; a non-numeric key
            // makes `parseLong` throw.
            long billSelectRowId = Long.parseLong(row.getEntryPrimaryKeyValue().toString());
            billSelectRowList.add(billSelectRowId);
        }
        //记录选择的工单分录
        if (billSelectRowList.size() > 0) {
            String jsonString = SerializationUtils.toJsonString(billSelectRowList);
            operate.getOption().setVariableValue("billSelectRowList", jsonString);
        }
    }

    /**
     * Opens the split form built by `OmOrderSplitHelper`, passing a from-order-list flag, the
     * entry id JSON stored before the operation, and a main organization id.
     */
    private void afterOrderSplitOm(FormOperate operate) {
        FormShowParameter showParameter = OmOrderSplitHelper.splitOrderShowForm();
        showParameter.setCustomParam("isFromMftOrderBill", "true");
        String billSelectRowList = operate.getOption().getVariableValue("billSelectRowList", "");
        showParameter.setCustomParam("billSelectRowList", billSelectRowList);
        // 获取控制器列表
        BillList billList = getView().getControl(BILLLISTAP);
        // 选中行
        ListSelectedRowCollection selects = billList.getSelectedRows();
        //新增一个委外工单主组织id
        long mainOrgId = (selects.isEmpty()) ? RequestContext.get().getOrgId() : selects.get(0).getMainOrgId();
        // Uses the first selected row's main organization, or the current request's organization
        // when nothing is selected.
        showParameter.setCustomParam("mainOrgId", mainOrgId);
        // Showing the form is the last step, after all custom parameters have been set.
        getView().showForm(showParameter);

    }
}
