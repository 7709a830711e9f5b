/*
 * Fills two embedded frames on a comparison-history form with redirect addresses built from the
 * bill number and entity id passed in as show parameters. After data binding, one parameter map
 * goes to the frame loader once for each frame control. The loader asks the redirect service for
 * an address and sets it as that frame's source. When no address comes back, it logs a warning and
 * leaves the frame untouched.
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

public class SCCompareHistoryPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(SCCompareHistoryPlugin.class);
	private static final String LOG_TAG = "[" + "合同智能体" + "] ";

	// 控件
	private static final String CONTROL_FULL_COMPARE_IFRAME = "fulliframeap"; // 全文比对
	private static final String CONTROL_BILL_COMPARE_IFRAME = "billiframeap"; // 单据比对

	@Override
	public void afterBindData(EventObject e){
		super.afterBindData(e);
		String billNo = (String) this.getView().getFormShowParameter().getCustomParam("billno");
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
		logger.info(LOG_TAG + "SCCompareHistoryPlugin: afterBindData billNo={}, entityId={}", billNo, entityId);

		// The bill number is sent under the key bizBillId. Both loader calls below share this map
		// and the same menu key, so the two frames get identical inputs and differ only in control
		// key and log label.
		Map<String, String> customParams = new HashMap<>();
		customParams.put("bizBillId", billNo);
		customParams.put("entityId", entityId);
		// 加载全文比对
		loadIframe(CONTROL_FULL_COMPARE_IFRAME, "smart_compare_history",
				customParams, billNo, "全文比对");
		// 加载单据比对
		loadIframe(CONTROL_BILL_COMPARE_IFRAME, "smart_compare_history",
				customParams, billNo, "单据比对");
	}

	private void loadIframe(String controlKey, String menuKey,
			Map<String, String> customParams, String billNo, String label) {
		String url = SmartContractRedirectService.buildRedirectUrl(menuKey, customParams, null, true);
		// A null or empty address returns here, so a failure for one frame does not stop the other
		// frame from loading.
		if (url == null || url.isEmpty()) {
			logger.warn(LOG_TAG + "SCCompareHistoryPlugin: {}跳转地址构建失败 billNo={}", label, billNo);
			return;
		}
		logger.info(LOG_TAG + "SCCompareHistoryPlugin: 加载{}页面 billNo={}", label, billNo);
		IFrame iFrame = this.getView().getControl(controlKey);
		iFrame.setSrc(url);
	}

}
