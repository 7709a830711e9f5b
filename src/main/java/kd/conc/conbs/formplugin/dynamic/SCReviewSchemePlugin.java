/*
 * Shows the contract agent's review scheme page inside the iframeap frame. Before the form opens,
 * a license check runs against the mscon_examinerecord entity. After data binding,
 * SmartContractRedirectService builds the redirect URL for the review_scheme page, which is logged
 * and set as the frame's source.
 */
package kd.conc.conbs.formplugin.dynamic;

import java.util.EventObject;

import kd.bos.form.control.IFrame;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.service.agent.SmartContractRedirectService;

/**
 * 合同智能体 审查方案
 */
public class SCReviewSchemePlugin extends AbstractFormPlugin {
    private static Log log = LogFactory.getLog(SCReviewSchemePlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // license 校验
        LicenseHelper.licenseCheck(e, "mscon_examinerecord", "4B5/AQ5Y/RMX");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFrame frame = getView().getControl("iframeap");

        String url = SmartContractRedirectService.buildRedirectUrl("review_scheme");

        log.info("合同智能体审查方案 url:{}", url);
        frame.setSrc(url);
    }
}
