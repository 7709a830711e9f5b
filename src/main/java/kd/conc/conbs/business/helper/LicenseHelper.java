/*
 * Performs licence checks for the current user. checkICAGLicense first checks membership in a
 * licence group. If that fails, it falls back to a grey-release licence for "mscon_examinerecord",
 * and it reports the outcome as a map with "status", plus "msg" and "fsp" (taken from the group
 * check) on failure. licenseCheck checks an app and business object for the current user and
 * cancels a form-open event when no licence is held.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseGrayServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 许可校验
 */
public class LicenseHelper {

	private static final Log logger = LogFactory.getLog(LicenseHelper.class);
	/**
	 * The licence group id that checkICAGLicense checks the current user against.
	 */
	private static final Long aiLicenseGroupId = 2285061196805891072L;

	/**
	 * 租户智能合约资质校验
	 *
	 * @return Map 资质校验结果
	 */
	public static Map<String, Object> checkICAGLicense() {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		try {
			// 正式许可校验
			LicenseCheckResult licenseCheckResult = LicenseServiceHelper.checkUserInGroup(RequestContext.get().getCurrUserId(), aiLicenseGroupId);
			Boolean hasLicense = licenseCheckResult.getHasLicense();
			// A null licence flag is treated the same as no licence.
			if (hasLicense == null || !hasLicense) {
				logger.info("正式许可不可用。");
				// 灰度许可校验
				LicenseCheckResult graylicenseCheckResult = LicenseGrayServiceHelper.checkGrayLicense("mscon_examinerecord");
				if (graylicenseCheckResult != null) {
					Boolean hasGrayLicense = graylicenseCheckResult.getHasLicense();
					if (hasGrayLicense == null || !hasGrayLicense) {
						logger.info("灰度许可不可用。");
						result.put("fsp", licenseCheckResult.getCancelFormShowParameter());
						result.put("msg", licenseCheckResult.getMsg());
						result.put("status", false);
					}
				} else {
					logger.info("灰度许可不控制。");
					result.put("fsp", licenseCheckResult.getCancelFormShowParameter());
					result.put("msg", licenseCheckResult.getMsg());
					result.put("status", false);
				}
			}
			// Identity comparison works here because autoboxing true stores the cached
			// Boolean.TRUE instance.
			if (result.get("status") == Boolean.TRUE) {
				logger.info("当前许可可用。");
			}
		} catch (Exception e) {
			// Any exception, including one from a service call, yields status false with the
			// exception's message as "msg".
			result.put("status", false);
			result.put("msg", e.getMessage());
		}

		return result;
	}

	/**
	 * 许可校验
	 *
	 * @param e 事件对象
	 * @param bizObjID 业务对象
	 * @param bizAppId 应用id
	 */
	public static void licenseCheck(PreOpenFormEventArgs e, String bizObjID, String bizAppId) {

		LicenseCheckResult checkResult = LicenseServiceHelper.checkByAppAndBizObj(bizAppId, bizObjID, UserServiceHelper.getCurrentUserId());
		// A null check result leaves the event untouched, so the form opens.
		if (checkResult != null) {
			if (!checkResult.getHasLicense()) {
				e.setCancel(true);
				e.setCancelMessage(checkResult.getMsg());
				e.setCancelFormShowParameter(checkResult.getCancelFormShowParameter());
			}
		}
	}
}
