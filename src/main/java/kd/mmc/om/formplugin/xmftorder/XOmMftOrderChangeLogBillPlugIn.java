/*
 * Form plugin that opens the outsourcing order change log for the selected product rows when the
 * "tblshowchangelog" toolbar item is clicked. It first checks the user's view permission on the
 * form's org. If allowed, it turns the selected tree-entry rows into 1-based sequence numbers. It
 * then opens the om_xmftorderlog list in a new main tab, filtered by the current bill id and those
 * sequences. The filter field names switch when the form entity is om_xmftorder. The org id is
 * also passed as the "useorgIdFilter" custom parameter, which the change-log list plugin reads to
 * preset its org filter.
 */
package kd.mmc.om.formplugin.xmftorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class XOmMftOrderChangeLogBillPlugIn extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only clicks on the "tbmain" toolbar reach itemClick.
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 点击按钮查看变更日志
		if (!StringUtils.equals("tblshowchangelog", evt.getOperationKey()))
			return;
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// This is the live filter list of the parameter. Both validateOrgPermission and the later
		// steps append to it.
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
		// 先检测是否有变更日志查看权限，如没有直接返回
		boolean validateOrgPermission = validateOrgPermission(listShowParameter, filters);
		// Permission is checked before the selection, so a user without rights sees the permission
		// message even when no row is selected.
		if (!validateOrgPermission) {
			getView().showMessage(ResManager.loadKDString("您没有“生产工单变更日志”查看权，请联系管理员。", "XOmMftOrderChangeLogBillPlugIn_0",
					"mmc-om-formplugin", new Object[0]));
			return;
		}
		IFormView view = this.getView();
		String entityId = view.getEntityId();
		TreeEntryGrid treeEntryGrid = this.getView().getControl("treeentryentity");
		int[] selectRows = treeEntryGrid.getSelectRows();
		if (selectRows.length <= 0) {
			view.showTipNotification(ResManager.loadKDString("没有选中产品信息。", "XOmMftOrderChangeLogBillPlugIn_1",
					"mmc-om-formplugin", new Object[0]));
			return;
		}
		// Grid row indexes are 0-based, while the log stores entry sequences from 1. For example,
		// selected rows {0, 2} become sequences {1, 3}.
		int[] componentseqs = new int[selectRows.length];
		for (int i = 0; i < selectRows.length; i++) {
			int selectRow = selectRows[i];
			componentseqs[i] = selectRow + 1;
		}
		// 当前单据id，作为单据分录筛选
		Object pkValue = this.getModel().getDataEntity().getPkValue();
		// 默认按源单字段过滤
		String idFilterName = "srcbillid";
		String entryIdFilterName = "srcbillentryseq";
		// 如是从星脉生产工单进行的查看
		if (StringUtils.equals("om_xmftorder", entityId)) {
			idFilterName = "xbillid";
			entryIdFilterName = "xbillentryseq";
		}

		// The primary key is parsed through its string form into a long to match the id column of
		// the log.
		filters.add(new QFilter(idFilterName, "=", Long.parseLong(pkValue.toString())));
		filters.add(new QFilter(entryIdFilterName, "in", componentseqs));

		// The generic "bos_list" form is opened to show om_xmftorderlog bills.
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("om_xmftorderlog");
		view.showForm(listShowParameter);

	}

	private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters) {
		// 获取组织对象
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Object orgPkValue = org.getPkValue();
		// 获取当前用户
		Long userId = RequestContext.get().getCurrUserId();
		String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
		// 查看权限
		String permItemId = "47150e89000000ac";
		// The org primary key is parsed through its string form into the long that the permission
		// call takes.
		long produceOrgId = Long.parseLong(orgPkValue.toString());
		// 只判断当前生产组织是否有查看权限，没有权限则直接返回。
		int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId,
				"om_xmftorderlog", permItemId);
		// Only a result of 1 counts as granted. Any other value denies access, and no filter is
		// added.
		if (checkPermission != 1)
			return false;
		// On success, an org filter limits the log list to this org. The same id is passed as a
		// string list in "useorgIdFilter" so the list plugin can preset its org filter column.
		QFilter orgFilter = new QFilter("org", "=", orgPkValue);
		filters.add(orgFilter);
		List<String> orgPkValues = new ArrayList<String>();
		orgPkValues.add(orgPkValue.toString());
		listShowParameter.setCustomParam("useorgIdFilter", orgPkValues);
		return true;
	}
}
