/*
 * WPS implementation: nearly every method forwards its arguments unchanged to WpsJsApiHelper.
 * protect alone translates the ProtectEditModeEnum into WPS's numeric mode before forwarding.
 * enableProtect and disableProtect pass only the control, so their password and mode arguments
 * have no effect. The factory returns this class for edit types "21" and "22".
 */
package kd.conc.conbs.business.service.weboffice;

import java.util.List;

import kd.bos.form.control.WebOffice;
import kd.conc.conbs.business.helper.WpsJsApiHelper;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.enums.WpsHighLightEnum;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

public class WebOfficeServiceImpl4Wps  implements IWebOfficeService {



	@Override
	public void save(WebOffice control, String callBackId) {
		// The callBackId lets the page match the asynchronous save result to this request.
		WpsJsApiHelper.save(control, callBackId);
	}

	@Override
	public void setReadOnly(WebOffice control, Boolean bReadOnlyMode) {
		WpsJsApiHelper.setReadOnly(control, bReadOnlyMode);
	}

	@Override
	public void setShowNoChangeTip(WebOffice control, Boolean bShowNoChangeTip) {
		WpsJsApiHelper.setShowNoChangeTip(control, bShowNoChangeTip);
	}

	@Override
	public void triggerAfterSaveEvent(WebOffice control, String callBackId) {
		WpsJsApiHelper.triggerAfterSaveEvent(control, callBackId);
	}

	@Override
	public void locate(WebOffice control, String bookMark) {
		WpsJsApiHelper.locate(control, bookMark);
	}

	@Override
	public void setVisible(WebOffice control, String key, boolean bVisible) {
		WpsJsApiHelper.setVisible(control, key, bVisible);
	}

	@Override
	public void addInitEventListener(WebOffice control, int timeout, String callBackId) {
		WpsJsApiHelper.addInitEventListener(control, timeout, callBackId);
	}

	@Override
	public void addMarkInRange(WebOffice control, MarkBook markInRange) {
		WpsJsApiHelper.addMarkInRange(control, markInRange);
	}

	@Override
	public void modifyMark(WebOffice control, MarkBook modify) {
		WpsJsApiHelper.modifyMark(control, modify);
	}

	@Override
	public void clearBookMark(WebOffice control, List<String> easyList) {
		WpsJsApiHelper.clearBookMark(control, easyList);
	}

	@Override
	public void getDocumentInfo(WebOffice control, WpsInfoParams infoParams, String callBackId) {
		WpsJsApiHelper.getDocumentInfo(control, infoParams, callBackId);
	}


	@Override
	public void addBookMarkHighLight(WebOffice control, List<String> bookMarkColorList, WpsHighLightEnum colorEnum) {
		WpsJsApiHelper.addBookMarkHighLight(control, bookMarkColorList,colorEnum);
	}

	@Override
	public void protect(WebOffice office, String password, ProtectEditModeEnum protectEditMode) {
		// Mode stays 0 for any enum constant not listed below.
		int mode = 0;
		// Switching on a null enum throws NullPointerException before the helper is called.
		switch (protectEditMode) {
		case READONLY:
			// READONLY → 1, TRACE → 2, FORM → 4, COMMENT → 5. The WPS numbering differs from the
			// Yozo mapping for the same enum.
			mode = 1;
			break;
		case TRACE:
			mode = 2;
			break;
		case FORM:
			mode = 4;
			break;
		case COMMENT:
			mode = 5;
			break;
		default:
			break;
		}
		// The password is passed through unchanged, including null.
		WpsJsApiHelper.protect(office, password, mode);
	}

	@Override
	public void unProtect(WebOffice office, String password) {
		WpsJsApiHelper.unProtect(office, password);
	}

	@Override
	public void enableProtect(WebOffice office, String password, ProtectEditModeEnum WdRestrictEditMode) {
		// Only the control reaches the helper. Calling enableProtect(control, null, FORM) and
		// calling it with any other password or mode have the same effect.
		WpsJsApiHelper.enableProtect(office);
	}

	@Override
	public void disableProtect(WebOffice office, String password) {
		// The password argument is dropped, so the one- and two-argument forms behave the same.
		WpsJsApiHelper.disableProtect(office);
	}


	@Override
	public void queryRestrictEditMode(WebOffice office) {
		WpsJsApiHelper.queryRestrictEditMode(office);
	}
}
