/*
 * Opens the contract revision editor as an editable document. The plugin registers itself as the
 * data listener of the WebOffice control "webofficeap" when listeners are set up. The control then
 * reports bookmark, checkbox, revision and open-status events to it. Only the open-status callback
 * acts: when the control reports that its document has opened, it asks the WebOffice service from
 * WebOfficeServiceFactory to switch the control out of read-only mode.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.conc.conbs.business.service.weboffice.WebOfficeServiceFactory;

/**
 * 合同修订编辑界面
 *
 */
public class EntityTplFormAuditFlowEditPlugin extends AbstractBillPlugIn implements WebOfficeDataListener{

	/**
	 * Both registration and the open-status handler look up the control by this key, so they
	 * always address the same control.
	 */
	private static String WEBOFFICEAP="webofficeap";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The cast expects the control to be a WebOffice. Without addDataListener none of the
		// callbacks below would be called.
		WebOffice webOffice = (WebOffice)this.getControl(WEBOFFICEAP);
		webOffice.addDataListener(this);
	}
	/**
	 * 获取书签事件
	 *
	 * @param webOfficeBookmarkEvent WebOffice获取书签事件
	 */
	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent){
		
	}

	/**
	 * 获取书签审阅事件
	 *
	 * @param webOfficeBookmarkCheckEvent WebOffice获取书签审阅事件
	 */
	@Override
	public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent){
		
	}


	/**
	 * 获取文档变更检查结果事件
	 *
	 * @param webOfficeDocChangeEvent WebOffice文档变更事件
	 */
	@Override
	public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent){
		
	}

	/**
	 * 根据书签获取文本事件
	 *
	 * @param webOfficeBookmarkValueEvent WebOffice书签取值事件
	 */
	@Override
	public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent){
		
	}

	/**
	 * 获取所有复选框事件
	 *
	 * @param webOfficeCheckboxEvent WebOffice获取复选框事件
	 */
	@Override
	public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent){
		
	}

	/**
	 * 获取字段是否修订事件
	 *
	 * @param webOfficeIsFieldReviseEvent WebOffice字段修订事件
	 */
	@Override
	public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent){
		
	}

	/**
	 * 加载完成事件
	 *
	 * @param webOfficeOpenStatusEvent WebOffice发送打开状态事件
	 */
	@Override
	public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent){
		WebOffice webOffice = (WebOffice)this.getControl(WEBOFFICEAP);
		// Read-only is turned off only here, after the control reports that its document is open,
		// so the editor becomes editable once loading is done.
		WebOfficeServiceFactory.getWebOfficervice().setReadOnly(webOffice, false);
	}

}
