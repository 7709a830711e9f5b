/*
 * Operations that a form page can run on an embedded office document control: save with callbacks,
 * read-only and menu visibility, bookmark placement, editing and highlighting, document info
 * queries, and edit protection. Each editor backend supplies its own implementation, chosen by
 * WebOfficeServiceFactory. Two default methods let callers skip the password and mode, and they
 * pass fixed values to the full versions.
 */
package kd.conc.conbs.business.service.weboffice;

import java.util.List;

import kd.bos.form.control.WebOffice;
import kd.conc.conbs.common.enums.ProtectEditModeEnum;
import kd.conc.conbs.common.enums.WpsHighLightEnum;
import kd.conc.conbs.common.pojo.WpsInfoParams;
import kd.conc.conbs.common.pojo.weboffice.MarkBook;

public interface IWebOfficeService {
	/*
	 * 文档保存 回调事件
	 */
	public void save(WebOffice control,String callBackId);

	/**
	 * A Boolean parameter, so implementations must decide how to treat null. The Yozo version
	 * treats null as false.
	 */
	public void setReadOnly(WebOffice control,Boolean bReadOnlyMode);

	public void setShowNoChangeTip(WebOffice control,Boolean bShowNoChangeTip);

	/*
	 * 文档保存 回调事件
	 */
	public void triggerAfterSaveEvent(WebOffice control,String callBackId);

	/**
	 * Moves the document view to the named bookmark.
	 */
	public void locate(WebOffice control,String bookMark);

	/**
	 设置控件是否可見
	 */
	public void setVisible(WebOffice control,String key,boolean bVisible);
	/*
	 * control 内嵌插件 实体，timeout 定时执行回调
	 */
	public void addInitEventListener(WebOffice control, int timeout,String callBackId);

	/**
	 * Creates a bookmark covering the range described by the MarkBook.
	 */
	public void addMarkInRange(WebOffice control,MarkBook markInRange);

	/*
	 * 修改书签内容
	 */
	public void modifyMark(WebOffice control,MarkBook modify);

	/**
	 * Removes each bookmark named in the list.
	 */
	public void clearBookMark(WebOffice control,List<String> easyList);

	/**
	 * The result is delivered asynchronously through the callback identified by callBackId, not
	 * returned.
	 */
	public void getDocumentInfo(WebOffice control,WpsInfoParams infoParams,String callBackId);
	
	/**
	 * 书签加颜色
	 * @param control
	 * @param bookMarkName
	 * @param type
	 */
	public void addBookMarkHighLight(WebOffice control,List<String> bookMarkName,WpsHighLightEnum type);


	/**
	 * 按限制编辑模式保护文档
	 */
	public void protect(WebOffice control,String password, ProtectEditModeEnum WdRestrictEditMode);

	/**
	 * 停止保护
	 * @param password
	 */
	public void unProtect(WebOffice control,String password);


	/**
	 * Fills in a null password and FORM mode. With the Yozo implementation this becomes protect
	 * with FORM, while the WPS implementation ignores both values.
	 */
	default void enableProtect(WebOffice control) {
		enableProtect(control, null, ProtectEditModeEnum.FORM);
	}

	/**
	 * 使文档可保护
	 */
	public void enableProtect(WebOffice control,String password, ProtectEditModeEnum WdRestrictEditMode);

	/**
	 * 解除保护
	 * @param password 解除之前 密码
	 */
	public void disableProtect(WebOffice control,String password);

	/**
	 * Passes a null password to the two-argument version.
	 */
	default void disableProtect(WebOffice control) {
		this.disableProtect(control, null);
	}


	/**
	 * 查询文档锁定状态
	 */
	public void queryRestrictEditMode(WebOffice control);
}
