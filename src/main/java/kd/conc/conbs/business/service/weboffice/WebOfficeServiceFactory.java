/*
 * Chooses the editor backend from the attachment edit type: "21" and "22" give the WPS
 * implementation, "4" gives the Yozo one, and any other value gives the no-op base class.
 */
package kd.conc.conbs.business.service.weboffice;

import kd.bos.form.control.util.AttachmentParamUtil;

public class WebOfficeServiceFactory {

	/**
	 * @return 按附件编辑类型创建的服务实例
	 */
	public static IWebOfficeService getWebOfficervice() {
		switch (AttachmentParamUtil.getEditType()) {
		case "21":
			//wps
			return new WebOfficeServiceImpl4Wps();
		case "22":
			//wps
			return new WebOfficeServiceImpl4Wps();
		case "4":
			//永中office
			return new WebOfficeServiceImpl4Yozo();
		default:
			return new WebOfficeServiceImpl();
		}
	}
}
