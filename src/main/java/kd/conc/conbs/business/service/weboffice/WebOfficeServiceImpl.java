/*
 * Fallback implementation returned by the factory for any unrecognized edit type. Every method
 * body is empty, so each call returns immediately and sends nothing to the control. Callers
 * receive no error when an operation is unsupported, and calls that pass a callBackId do not
 * trigger any request that would answer it.
 */
package kd.conc.conbs.business.service.weboffice;

import java.util.List;

import kd.bos.form.control.WebOffice;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.enums.WpsHighLightEnum;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

/**
 * Not abstract, so it can be created directly. Subclasses can override only the operations they
 * support.
 */
public class WebOfficeServiceImpl implements IWebOfficeService {

	@Override
	public void save(WebOffice control,String callBackId) {

	}
	@Override
	public void setReadOnly(WebOffice control, Boolean bReadOnlyMode) {

	}
	@Override
	public void setShowNoChangeTip(WebOffice control, Boolean bShowNoChangeTip) {

	}
	@Override
	public void triggerAfterSaveEvent(WebOffice control,String callBackId) {

	}
	@Override
	public void locate(WebOffice control, String bookMark) {

	}
	@Override
	public void setVisible(WebOffice control, String key, boolean bVisible) {

	}
	/**
	 * The timeout and callBackId are accepted but unused here, so no init callback is registered.
	 */
	@Override
	public void addInitEventListener(WebOffice control,int timeout, String callBackId) {

	}
	@Override
	public void addMarkInRange(WebOffice control, MarkBook markInRange) {

	}
	@Override
	public void modifyMark(WebOffice control, MarkBook modify) {

	}
	@Override
	public void clearBookMark(WebOffice control,List<String> easyList) {

	}
	/**
	 * No document info request is made, so the caller's callBackId will not be answered.
	 */
	@Override
	public void getDocumentInfo(WebOffice control, WpsInfoParams infoParams, String callBackId) {

	}

	@Override
	public void addBookMarkHighLight(WebOffice webOffice, List<String> bookMarkColorList, WpsHighLightEnum colorEnum) {

	}
	@Override
	public void protect(WebOffice control, String password, ProtectEditModeEnum WdRestrictEditMode) {

	}
	@Override
	public void unProtect(WebOffice control, String password) {

	}
	/**
	 * Overriding the full signature also covers the interface's default enableProtect(control),
	 * which delegates here.
	 */
	@Override
	public void enableProtect(WebOffice control, String password, ProtectEditModeEnum WdRestrictEditMode) {

	}
	@Override
	public void disableProtect(WebOffice control, String password) {

	}

	/**
	 * No state query is sent from here.
	 */
	@Override
	public void queryRestrictEditMode(WebOffice control) {

	}
}
