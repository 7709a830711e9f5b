/*
 * Lets the user open a non-main contract attachment for editing from a hyperlink in the
 * "attachment" column of the "attentry" entry grid. Clicking a link reads the clicked row and
 * checks three conditions in order, stopping with a tip at the first one that fails: the row is
 * not the main contract, the "can_edit_cont_attach" parameter is on, and the row has at least one
 * attachment. If all pass, it opens the "mscon_cont_attach_edit" form in a new main tab with the
 * attachment id as a custom parameter.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;

/**
 * 合同模板单据编辑界面插件
 */
public class EntityTplContAttachmentPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

	/**
	 * Traces each click, the row's main flag, the parameter value and the chosen attachment.
	 */
	private static final Log logger = LogFactory.getLog(EntityTplContAttachmentPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The grid must be hooked here, when listeners are registered, or hyperLinkClick is never
		// called for its links.
		EntryGrid entryGrid = this.getControl("attentry");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		logger.info("hyperLinkClickEvent:" + hyperLinkClickEvent);
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		// The event's row index picks the clicked row of "attentry" from the model.
		DynamicObject attachmentRow = getModel().getEntryRowEntity("attentry", rowIndex);
		boolean ismain = attachmentRow.getBoolean("ismain");
		logger.info("ismain:" + ismain);
		if(ismain) {
			//如果是主合同，不允许编辑
			this.getView().showTipNotification(ResManager.loadKDString("暂不支持编辑主合同。", "EntityTplContAttachmentPlugin_0", "conc-conbs", new Object[0]));
			return;
		}
		
		// This comes after the main-contract test, so a main row gets the main-contract tip
		// whatever the parameter says.
		boolean flag = isEnableEditAttach();
		if(!flag) {
			this.getView().showTipNotification(ResManager.loadKDString("系统未开启合同附件编辑功能，请在合同云->基础设置->参数设置中开启'是否允许编辑合同附件'开关。", "EntityTplContAttachmentPlugin_1", "conc-conbs", new Object[0]));
			return;
		}
		
		// The cast expects "attachment" to be a multi-basedata field.
		MulBasedataDynamicObjectCollection dynamicObjects = (MulBasedataDynamicObjectCollection) attachmentRow.getDynamicObjectCollection("attachment");
		if(dynamicObjects.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前行没有附件。", "EntityTplContAttachmentPlugin_2", "conc-conbs", new Object[0]));
			return;
		}

		// Only the first attachment is used. Each element holds its basedata under "fbasedataId",
		// and that basedata's primary key is passed on as "attachmentId".
		final DynamicObject attachment = dynamicObjects.get(0);
		final DynamicObject basedata = attachment.getDynamicObject("fbasedataId");
		Object id = basedata.getPkValue();
		
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("mscon_cont_attach_edit");//合同附件版本编辑界面
		formShowParameter.setCustomParam("attachmentId", id);//合同附件id
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// When the tab closes, the callback returns to this plugin under the key
		// "editContractAttachCallback".
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "editContractAttachCallback"));
		logger.info("mainAttachment:" + attachment);
		this.getView().showForm(formShowParameter);
	}

	private boolean isEnableEditAttach() {
		// The parameter value is turned into a string. An empty value gives false, and anything
		// else goes through Boolean.parseBoolean, so only "true" in any letter case turns editing
		// on: "1" or "yes" gives false.
		String mode = StringUtils.getStringValue(ParamSettingsInfoHelper.getDefineParameter("can_edit_cont_attach"));
		logger.info("can_edit_cont_attach setting:{}", mode);
		if(StringUtils.isEmpty(mode)) {
			return false;
		}
		return Boolean.parseBoolean(mode);
	}
	

}
