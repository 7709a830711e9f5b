/*
 * Handles the contract list's toolbar, operations and close callbacks. Three create buttons open
 * modal pickers, and when a picker returns data, the close callback stores it with a helper and
 * invokes the "new" operation. The change-history button opens a modal change resume form instead
 * of its default action, but only when a change record exists. Copy and renew are refused when the
 * single selected bill has conmprop "C". After a successful review-task operation, the last review
 * task of the selected bill is opened. The list view's entity type id serves as the contract
 * entity number in these queries.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.WebOfficeAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ContractCreateInfoHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.helper.ReviewTaskHelper;

/**
 * 合同模板列表插件
 *
 */
public class EntityTplListOfficePlugin extends AbstractListPlugin implements ItemClickListener{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the toolbar key routes its item clicks to beforeItemClick and itemClick.
		this.addItemClickListeners("_toolbar_");
	}
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		if ("bar_bizchangeresume".equals(key)) {
			BillList list = (BillList)this.getView().getControl("billlistap");
			if (list == null) {
				return;
			}
			ListSelectedRowCollection rows = list.getSelectedRows();
			// Only exactly one selected row continues; with zero or several rows, the default item
			// action runs unchanged.
			if (rows.size() != 1) {
				return;
			}
			ListSelectedRow listSelectedRow = rows.get(0);
			if (listSelectedRow == null) {
				return;
			}
			// The primary key is unboxed as a long.
			long srcbillid = (Long) listSelectedRow.getPrimaryKeyValue();
			IListView view = (IListView)this.getView();
			QFilter qFilter = new QFilter("srcbillid", "=", srcbillid);
			if(view != null) {
				String billFormId = getContractEntityNumber();
				// Change records of the mscon_xcontract entity link to the bill through xbillid
				// instead of srcbillid, so the filter is replaced.
				if ("mscon_xcontract".equals(billFormId)) {
					qFilter = new QFilter("xbillid", "=", srcbillid);
				}
			}

			// Records whose current change number is 0 are excluded.
			QFilter qFilter2 = new QFilter("currentchangenumber", "!=", 0);
			DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume", new QFilter[] { qFilter ,qFilter2});
			// The default action is cancelled only when a change record is found; otherwise it
			// proceeds.
			if (changerecord != null) {
				evt.setCancel(true);
				FormShowParameter changeResume = new FormShowParameter();
				changeResume.setFormId("msbd_changeresumeform");
				changeResume.getOpenStyle().setShowType(ShowType.Modal);
				changeResume.setStatus(OperationStatus.VIEW);
				changeResume.setCustomParam("srcbillid", changerecord.getLong("srcbillid"));
				changeResume.setCustomParam("srcbillno", changerecord.getString("srcbillno"));
				// The "bizchangeresume" action id reaches closedCallBack, which does nothing for
				// it.
				changeResume.setCloseCallBack(new CloseCallBack(this, "bizchangeresume"));
				this.getView().showForm(changeResume);
			}

		}
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		FormShowParameter parameterFormod;
		FormShowParameter parameterFornonmod;
		String key = evt.getItemKey();
		// Each create case opens a modal form, passes the list's current org.id filter value as
		// "org", and sets a callback action id that closedCallBack dispatches on. Other keys do
		// nothing here.
		switch (key) {
		case "tblcreate_modelcont":
			//选择已有合同模板创建合同
			parameterFormod = new FormShowParameter();
			//打开合同选择模板界面
			parameterFormod.setFormId("mscon_createmodcont");
			parameterFormod.getOpenStyle().setShowType(ShowType.Modal);
			//增加回调
			CloseCallBack closeCallBackForModel = new CloseCallBack(this.getPluginName(),"create_model");
			parameterFormod.setCloseCallBack(closeCallBackForModel);
			//获取组织参数
			parameterFormod.setCustomParam("org", this.getControlFilters().getFilter("org.id"));
			this.getView().showForm(parameterFormod);
			break;
		case "tblcreate_nonmodelcont":
			//选择非合同模板创建合同
			parameterFornonmod = new FormShowParameter();
			//打开合同选择模板路由界面
			parameterFornonmod.setFormId("mscon_nonmodelcont");
			parameterFornonmod.getOpenStyle().setShowType(ShowType.Modal);
			//增加回调
			CloseCallBack closeCallBackForUnModel = new CloseCallBack(this.getPluginName(),"create_nonmodel");
			parameterFornonmod.setCloseCallBack(closeCallBackForUnModel);
			//获取组织参数
			parameterFornonmod.setCustomParam("org", this.getControlFilters().getFilter("org.id"));
			this.getView().showForm(parameterFornonmod);
			break;
		case "tblcreate_form":
			// 通过填写单据表头字段创建合同
			parameterFornonmod = new FormShowParameter();
			// 打开合同填写界面路由界面
			parameterFornonmod.setFormId("mscon_contform");
			parameterFornonmod.getOpenStyle().setShowType(ShowType.Modal);
			// 增加回调
			CloseCallBack closeCallBackForm = new CloseCallBack(this.getPluginName(), "create_contform");
			parameterFornonmod.setCloseCallBack(closeCallBackForm);
			// 获取组织参数
			parameterFornonmod.setCustomParam("org", this.getControlFilters().getFilter("org.id"));
			this.getView().showForm(parameterFornonmod);
			break;
		}

	}
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();
		if(null!=parameter.getPkId()) {
			ListSelectedRow selectedRow = ((IListView)this.getView()).getCurrentSelectedRowInfo();
			if(null!=selectedRow) {
				Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
				if(null!=parameter.getCustomParam("iscopy")) {
					parameter.setCustomParam("iscopy", "true");
				}
			}
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object argsSource = args.getSource();
		if (argsSource instanceof DefaultDynamicFormOperate) {
			DefaultDynamicFormOperate source = (DefaultDynamicFormOperate) argsSource;
			// Copy is blocked only when exactly one row is selected and that bill is a supplement
			// contract.
			if ("copy".equals(source.getOperateKey()) && isSupplementContract()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择合同属性是框架协议或合同的数据。", "EntityTplListOfficePlugin_0", "conc-conbs", new Object[0]));
				args.setCancel(true);
			} else if ("create_renew".equals(source.getOperateKey())) {
				BillList list = this.getControl("billlistap");
				ListSelectedRowCollection selectedRows = list.getSelectedRows();
				// With two rows selected, the first tip is shown and the operation is cancelled.
				// isSupplementContract then returns false because the size is not 1, so the second
				// tip is not added.
				if (selectedRows.size() != 1) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "EntityTplListOfficePlugin_1", "conc-conbs", new Object[0]));
					args.setCancel(true);
				}
				if (isSupplementContract()) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择合同属性是框架协议或合同的数据。", "EntityTplListOfficePlugin_0", "conc-conbs", new Object[0]));
					args.setCancel(true);
				}
			}
		}
	}

	/**
	 * Returns true only when exactly one row is selected and a bill with that id has conmprop "C".
	 * The filter already contains both conditions, so any returned row means a match.
	 */
	private boolean isSupplementContract() {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		if (selectedRows.size() != 1) {
			return false;
		} else {
			Object billId = selectedRows.get(0).getPrimaryKeyValue();
			QFilter filter = new QFilter("id", "=", billId).and("conmprop", "=", "C");
			DataSet rows = QueryServiceHelper.queryDataSet("EntityTplListOfficePlugin#isSupplementContract",
					((ListView)this.getView()).getEntityTypeId(), "id,conmprop", filter.toArray(), null);
			// Closes the DataSet the way try-with-resources would. If reading fails, a failure in
			// close is attached to the first exception as suppressed; on success, close runs
			// directly and any exception from it propagates.
			Throwable error = null;

			boolean hasRows;
			try {
				hasRows = rows.hasNext();
			} catch (Throwable ex) {
				error = ex;
				throw ex;
			} finally {
				if (rows != null) {
					if (error != null) {
						try {
							rows.close();
						} catch (Throwable closeEx) {
							error.addSuppressed(closeEx);
						}
					} else {
						rows.close();
					}
				}

			}

			return hasRows;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// A missing or failed operation result skips all follow-up.
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}
		if ("showreviewtask".equals(operateKey)
				|| "card_showreviewtask".equals(operateKey)) { // 查看预审结果
			Object[] selectedIds = this.getSelectedIds();
			this.showReviewTask(Arrays.asList(selectedIds));
		}
	}

	private void showReviewTask(List<Object> selectedIds) {
		if (selectedIds != null) {
			// Exactly one selected id is needed; any other count shows the "select one row" tip.
			if (selectedIds.size() == 1) {
				// 查询该合同已生成预审任务
				List<Long> reviewTaskIds = ReviewTaskHelper.getReviewTaskIds(getContractEntityNumber(),
						(Long) selectedIds.get(0));
				if (reviewTaskIds.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("未创建预审任务。", "EntityTplListOfficePlugin_2", "conc-conbs", new Object[0]));
					return;
				}
				// The last id in the helper's list is opened; for ids [5, 9], task 9 is shown.
				Object pkId = reviewTaskIds.get(reviewTaskIds.size() - 1);
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("mscon_reviewtask_dynamic");
				String displayMode = (String) ParamSettingsInfoHelper.getDefineParameter("displaymode");
				// A null display mode or "A" opens the task modally; any other value opens it in a
				// new main tab.
				if (displayMode != null && !"A".equals(displayMode)) {
					parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				} else {
					parameter.getOpenStyle().setShowType(ShowType.Modal);
				}
				parameter.setStatus(OperationStatus.EDIT);
				// The task id reaches the opened form as the custom parameter "reviewtaskid".
				parameter.setCustomParam("reviewtaskid", pkId);
				this.getView().showForm(parameter);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "EntityTplListOfficePlugin_1", "conc-conbs", new Object[0]));
			}
		}
	}

	private Object[] getSelectedIds() {
		BillList billList = this.getControl("billlistap");
		if (billList != null) {
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows != null) {
				return selectedRows.getPrimaryKeyValues();
			}
		}
		// Returns null when the list control is absent or has no selection collection.
		return null;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String id = e.getActionId();
		Map<String, Object> varMap = (Map<String, Object>)e.getVarMap();
		Object returnData = e.getReturnData();

		switch (id) {
		case "bizchangeresume":

			break;
		case "create_model":
		case "create_nonmodel":
		    // 如果模板确认按钮，则表明已决定要创建合同，不是取消按钮
			if(null!=returnData) {
				Map<String,String> map = (Map<String,String>)returnData;
				Object tempAttaObj = map.get("data");
				String tempAttaStr = tempAttaObj ==null ? null : tempAttaObj.toString();

				ContractCreateInfoHelper.addInfo(this.getView(), tempAttaStr);
				//触发创建操作
				this.getView().invokeOperation("new");
			}
			break;

		// Handled the same way as the two picker cases above.
		case "create_contform":
			// 如果模板确认按钮，则表明已决定要创建合同，不是取消按钮
			if (null != returnData) {
				Map<String, String> map = (Map<String, String>) returnData;
				Object tempAttaObj = map.get("data");
				String tempAttaStr = tempAttaObj == null ? null : tempAttaObj.toString();
				// 需要把本次合同创建信息存入需要传给新增合同表单
				ContractCreateInfoHelper.addInfo(this.getView(), tempAttaStr);
				// 触发创建操作
				this.getView().invokeOperation("new");
			}
			break;

		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e)
	{
		super.beforeClosed(e);
	}


	/**
	 * Refreshes the parent view when its form has a web office control and pushes the refreshed
	 * actions to it. When the parent is the lookup tracker form botp_lookuptracker, the
	 * grandparent form is checked and refreshed instead.
	 */
	private void updateWps() {
		// 更新合同标签下的WPS控件
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			String parentFormId = parentView.getFormShowParameter().getShowParameter().getFormId();
			if (StringUtils.isNotEmpty(parentFormId)) {
				if ("botp_lookuptracker".equalsIgnoreCase(parentFormId)) {
					String grandParentFormId = parentView.getFormShowParameter().getParentFormId();
					if (hasWebOfficeAp(grandParentFormId)) {
 						IFormView grandParentView = parentView.getParentView();
						if (grandParentView != null) {
							grandParentView.updateView();
							this.getView().sendFormAction(grandParentView);
						}
					}
				} else if (hasWebOfficeAp(parentFormId)) {
					parentView.updateView();
					this.getView().sendFormAction(parentView);
				}
			}
		}
	}

	/**
	 * Maps the form number to its metadata id and reads the runtime form metadata. Returns true at
	 * the first WebOfficeAp found among its items; an empty or unknown form gives false.
	 */
	private boolean hasWebOfficeAp(String parentFormId) {
		if (StringUtils.isNotEmpty(parentFormId)) {
			String parentFormNumber = MetadataDao.getIdByNumber(parentFormId, MetaCategory.Form);
			if (StringUtils.isNotEmpty(parentFormNumber)) {
				FormMetadata parentFormMeta = (FormMetadata) MetadataDao.readRuntimeMeta(parentFormNumber, MetaCategory.Form);
				List<ControlAp<?>> items = parentFormMeta.getItems();
				for (ControlAp<?> item: items) {
					if (item instanceof WebOfficeAp) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private String getContractEntityNumber(){
		// The list's entity type id is used as the contract entity number, for example when
		// compared with "mscon_xcontract".
		ListView view = (ListView)this.getView();
		return view.getEntityTypeId();
	}
}
