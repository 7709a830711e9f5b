/*
 * Yozo office implementation: forwards calls to YozoJsApiHelper and converts the common parameters
 * into the codes that helper takes. setReadOnly maps true to restriction 3 and anything else to -1
 * (no restriction). setVisible renames some generic menu flags to Yozo control ids. protect maps
 * the enum to restriction codes 0–3, falling back to 3. enableProtect and disableProtect are
 * routed through protect and unProtect, so password and mode are honoured. Bookmark highlighting
 * does nothing. The class also adds modifyBookMarkNumber, which is not on the interface.
 */
package kd.conc.conbs.business.service.weboffice;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.WebOffice;
import kd.conc.conbs.business.helper.YozoJsApiHelper;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.enums.WpsHighLightEnum;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

public class WebOfficeServiceImpl4Yozo  implements IWebOfficeService {

	@Override
	public void save(WebOffice control,String callBackId) {
		YozoJsApiHelper.save(control,callBackId);
	}

	/**
	 * Not part of IWebOfficeService, so a caller holding the factory's return value must cast to
	 * this class to use it.
	 */
	public void modifyBookMarkNumber(WebOffice control,List<Map<String, Object>> bookMarkNumber) {
		YozoJsApiHelper.modifyBookMarkNumber(control, bookMarkNumber);
	}

	@Override
	public void setReadOnly(WebOffice control, Boolean bReadOnlyMode) {

		// Boolean.TRUE.equals treats null as false, so a null flag lifts all restrictions (-1)
		// rather than throwing.
		if (Boolean.TRUE.equals(bReadOnlyMode)) {
			// Code 3 is the read-document restriction listed in the comment below.
			YozoJsApiHelper.setReadOnly(control, 3);
		} else {
			/**
			 * 文档限制编辑的类型：
			 * -1: 取消限制
			 * 0: 限制编辑修改跟踪
			 * 1: 仅批注编辑限制
			 * 2: 填写表单编辑限制
			 *3: 阅读文档编辑限制
			 */
			YozoJsApiHelper.setReadOnly(control, -1);
		}
	}

	@Override
	public void setShowNoChangeTip(WebOffice control,Boolean bShowNoChangeTip) {
		YozoJsApiHelper.setShowNoChangeTip(control, bShowNoChangeTip);
	}

	@Override
	public void triggerAfterSaveEvent(WebOffice control,String callBackId) {
		YozoJsApiHelper.triggerAfterSaveEvent(control, callBackId);
	}

	@Override
	public void locate(WebOffice control, String bookMark) {
		YozoJsApiHelper.locate(control, bookMark);
	}

	@Override
	public void setVisible(WebOffice control, String menuFlag, boolean bVisible) {
		// 将通用菜单标识转换为永中对应的控件标识
		String value = menuFlag;
		// A null menuFlag throws NullPointerException at the switch.
		switch (menuFlag) {
		case "HeaderLeft":
			// The generic "HeaderLeft" flag controls Yozo's download control.
			value = "download";
			break;
		case "SwitchRevisionBtn":
			// Already a Yozo id, so it maps to itself, the same as the default branch would do.
			value = "SwitchRevisionBtn";
			break;
		case "RevisionSetting":
			value = "yozo_WP_screening_more1";
			break;
		case "ReviewTrackChanges":
			value = "yozo_WP_reviseView";
			break;
		default:
			// Unrecognized flags are passed to the helper unchanged.
			break;
		}
		YozoJsApiHelper.setVisible(control, value, bVisible);
	}

	@Override
	public void addInitEventListener(WebOffice control,int timeout, String callBackId) {
		YozoJsApiHelper.addInitEventListener(control, timeout,callBackId);
	}

	@Override
	public void addMarkInRange(WebOffice control, MarkBook markInRange) {
		YozoJsApiHelper.addMarkInRange(control, markInRange);
	}

	@Override
	public void modifyMark(WebOffice control, MarkBook modify) {
		YozoJsApiHelper.modifyMark(control, modify);
	}

	@Override
	public void clearBookMark(WebOffice control,List<String> easyList) {
		YozoJsApiHelper.clearBookMark(control, easyList);
	}

	@Override
	public void getDocumentInfo(WebOffice control, WpsInfoParams infoParams, String callBackId) {
		YozoJsApiHelper.getDocumentInfo(control, infoParams, callBackId);
	}

	@Override
	public void addBookMarkHighLight(WebOffice control, List<String> bookMarkColorList, WpsHighLightEnum colorEnum) {
		// 永中实现中不处理书签高亮
	}

	@Override
	public void protect(WebOffice office, String password, ProtectEditModeEnum protectEditMode) {
		// Starting at 3 means any constant not listed falls back to read-only restriction.
		int mode = 3;
		switch (protectEditMode) {
		// TRACE → 0, COMMENT → 1, FORM → 2, READONLY → 3, matching the restriction codes used by
		// setReadOnly.
		case TRACE:
			mode = 0;
			break;
		case COMMENT:
			mode = 1;
			break;
		case FORM:
			mode = 2;
			break;
		case READONLY:
			mode = 3;
			break;
		default:
			break;
		}
		YozoJsApiHelper.protect(office, password, mode);

	}

	@Override
	public void unProtect(WebOffice office, String password) {
		YozoJsApiHelper.unProtect(office, password);
	}

	@Override
	public void enableProtect(WebOffice office, String password, ProtectEditModeEnum WdRestrictEditMode ) {
		// The interface default enableProtect(control) therefore becomes protect(control, null,
		// FORM), which sends restriction code 2.
		this.protect(office, password, WdRestrictEditMode);
	}

	@Override
	public void disableProtect(WebOffice office, String password) {
		// disableProtect(control) from the interface default becomes unProtect with a null
		// password.
		this.unProtect(office, password);
	}

	@Override
	public void queryRestrictEditMode(WebOffice office) {
		// Forwards the query to the Yozo helper; any result comes back asynchronously, not as a
		// return value.
		YozoJsApiHelper.queryRestrictEditMode(office);
	}
}
