/*
 * Loads a contract-compare page into one embedded frame and picks its inputs from the mode given
 * in the show parameters. The bill number always goes along as bizBillId. A source file id is
 * added only in compare mode, and in that mode a missing file id or version stops the load
 * entirely. The finished map goes to the redirect service, and the returned address becomes the
 * frame source unless it is null or empty.
 */
package kd.conc.conbs.formplugin.dynamic.agent;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.service.agent.SmartContractRedirectService;

public class SCContractComparePlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(SCContractComparePlugin.class);
	private static final String LOG_TAG = "[" + "合同智能体" + "] ";

	// 控件
	private static final String CONTROL_IFRAME = "iframeap";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String mode = (String) this.getView().getFormShowParameter().getCustomParam("mode");
		logger.info(LOG_TAG + "SCContractComparePlugin: afterBindData mode={}", mode);

		String billNo = (String) this.getView().getFormShowParameter().getCustomParam("billno");
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");

		Map<String, String> customParams = new HashMap<>();
		// 传递业务单据上下文
		customParams.put("bizBillId", billNo);

		// Only the exact string compare selects compare mode. A null or any other value falls to
		// the else branch, which still loads the page but without originalFileId.
		if ("compare".equals(mode)) {
			String fileId = (String) this.getView().getFormShowParameter().getCustomParam("fileId");
			String fileVersion = (String) this.getView().getFormShowParameter().getCustomParam("fileVersion");
			String fileName = (String) this.getView().getFormShowParameter().getCustomParam("fileName");

			logger.info(LOG_TAG + "SCContractComparePlugin: afterBindData billNo={}, entityId={}, fileId={}, fileVersion={}, fileName={}"
					, billNo, entityId, fileId, fileVersion, fileName);

			// Both fileId and fileVersion must be non-empty, even though only fileId is sent on,
			// as originalFileId. fileName is only logged.
			if (fileId == null || fileId.isEmpty() || fileVersion == null || fileVersion.isEmpty()) {
				logger.warn(LOG_TAG + "SCContractComparePlugin: fileId 或 fileVersion 为空，无法加载比对页面 billNo={}", billNo);
				return;
			}

			customParams.put("originalFileId", fileId);

		} else {
			// 非比对模式不传 originalFileId
			logger.warn(LOG_TAG + "SCContractComparePlugin: mode 是 empty，originalFileId设置为空 billNo={}", billNo);
		}

		// entityId is read and logged in compare mode but never added to the map, so the service
		// receives bizBillId and, at most, originalFileId.
		String url = SmartContractRedirectService.buildRedirectUrl("smart_compare", customParams, null, true);
		if (url == null || url.isEmpty()) {
			logger.warn(LOG_TAG + "SCContractComparePlugin: 比对跳转地址构建失败 bizBillId={}", billNo);
			return;
		}
		logger.info(LOG_TAG + "SCContractComparePlugin: 加载比对页面 bizBillId={}", billNo);
		IFrame iFrame = this.getView().getControl(CONTROL_IFRAME);
		iFrame.setSrc(url);
	}

}
