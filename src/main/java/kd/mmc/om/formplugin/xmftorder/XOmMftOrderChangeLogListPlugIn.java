/*
 * List plugin that serves both the order lists and the change-log list. When the list shown is
 * om_xmftorderlog, or no billFormId is given, filterContainerInit presets the "org.name" filter to
 * the org passed in "useorgIdFilter". A "tblshowchangelog" click collects the entry keys and
 * distinct main orgs of the selected rows. filterOrgPermission then drops the orgs the user cannot
 * view, and the log list opens filtered by entry id in a new tab. The "changelogdetail" operation
 * opens the current log row as a read-only modal bill.
 */
package kd.mmc.om.formplugin.xmftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class XOmMftOrderChangeLogListPlugIn extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // A missing billFormId parameter lets the code go on. A billFormId other than
        // om_xmftorderlog skips all filter setup, including the base call.
        Object customParam = getView().getFormShowParameter().getCustomParam("billFormId");
        if (null != customParam && !StringUtils.equals("om_xmftorderlog", customParam.toString()))
            return;
        super.filterContainerInit(args);
        // 默认加上只能查看生产组织的权限
        List<Object> produceOrgIdFilter = (List<Object>) getView().getFormShowParameter().getCustomParam("useorgIdFilter");
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (!StringUtils.equals("org.name", fieldName))
                continue;
            List<Object> defaultValues = filterColumn.getDefaultValues();
            // Defaults are replaced only when the column already has defaults and orgs were
            // passed. With one org, for example [1001], the default becomes "1001". With several
            // orgs, the defaults are cleared and none is set.
            if (!defaultValues.isEmpty() && null != produceOrgIdFilter) {
                defaultValues.clear();
                if (produceOrgIdFilter.size() == 1) {
                    String produceOrgId = produceOrgIdFilter.get(0).toString();
                    filterColumn.setDefaultValue(produceOrgId);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 点击按钮查看变更日志
        if (!StringUtils.equals("tblshowchangelog", evt.getOperationKey()))
            return;
        ListSelectedRowCollection listSelectedData = getSelectedRows();
        // An empty selection returns silently with no message.
        if (listSelectedData.isEmpty())
            return;
        List<Long> entryKeyValues = new ArrayList<Long>();
        List<Long> entryOrgValues = new ArrayList<Long>();
        for (ListSelectedRow listSelectedRow : listSelectedData) {
            Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
            // Each row must carry an entry key, since the log is filtered by entry id. A row
            // without one stops the click with a business exception.
            if (entryPrimaryKeyValue == null)
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据的准确性。","XOmMftOrderChangeLogListPlugIn_1",
                        "mmc-om-formplugin", new Object[0]));
            long mainOrgId = listSelectedRow.getMainOrgId();
            // The list keeps each org only once. For example, three rows from orgs 1001, 1001 and
            // 1002 give [1001, 1002].
            if (!entryOrgValues.contains(mainOrgId))
                entryOrgValues.add(mainOrgId);
            entryKeyValues.add(Long.parseLong(String.valueOf(entryPrimaryKeyValue)));
        }
        //校验过滤组织权限
        boolean filterOrgPermission = filterOrgPermission(entryOrgValues);
        if (!filterOrgPermission) {
            getView()
                    .showMessage(ResManager.loadKDString("您没有“生产工单变更日志”查看权，请联系管理员。", "XOmMftOrderChangeLogListPlugIn_0", "mmc-om-formplugin", new Object[0]));
            return;
        }

        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // 默认按源单分录过滤
        String filterName = "srcbillentryid";
        // 如果是在星脉单据界面查询
        if (StringUtils.equals("om_xmftorder", billFormId))
            filterName = "xbillentryid";
        // 按选中分录过滤变更日志
        QFilter entryFilter = new QFilter(filterName, "in", entryKeyValues);
        filters.add(entryFilter);
        // 设置弹框日志单据体默认筛选生产组织
        listShowParameter.setCustomParam("useorgIdFilter", entryOrgValues);
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("om_xmftorderlog");
        view.showForm(listShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only the "changelogdetail" operation opens a detail view. It does nothing when there is
        // no current row or the row's key is null.
        if ("changelogdetail".equals(afterDoOperationEventArgs.getOperateKey())) {
            BillList billList = this.getView().getControl("billlistap");
            // 获取当前选择行的信息
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            // 没有选中行或主键为空时不处理
            if (selectedRow != null) {
                Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
                if (primaryKeyValue != null) {
                    // 创建BillShowParameter对象需要提供单据标识和主键值
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setPkId(primaryKeyValue); // 设置主键
                    billShowParameter.setFormId("om_xmftorderlog"); // 设置单据类型

                    // The log bill opens as a modal dialog in VIEW status, so it cannot be edited.
                    billShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                    billShowParameter.setStatus(OperationStatus.VIEW); // 设置为只读
                    this.getView().showForm(billShowParameter);
                }
            }
        }
    }

    //过滤用户存在的组织权限
    private boolean filterOrgPermission(List<Long> entryOrgValues) {
        // The permission cache is cleared first so that the org list reflects current grants.
        PermissionServiceHelper.clearAllCache();
        // 获取当前用户
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        // 查看权限
        String permItemId = "47150e89000000ac";
        for (Iterator<Long> iterator = entryOrgValues.iterator(); iterator.hasNext(); ) {
            Long produceOrgId = iterator.next();
            // 只判断当前生产组织是否有查看权限，没有权限则直接返回。
            List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId,
                    "om_xmftorderlog", permItemId);
            if (!allPermissionOrgs.contains(produceOrgId)) {
                // 如果仅剩一个组织则提示不具备指定组织权限，多组织则移除不具备权限的生产组织id
                if (entryOrgValues.size() == 1)
                    return false;
                // Removing through the iterator allows the list to shrink while it is being looped
                // over.
                iterator.remove();
            }
        }
        // When true is returned, every org left has passed the check, and at least one remains
        // unless the input was empty.
        return true;
    }

}
