/*
 * Checks the license before the form opens, and when new data is created it opens the smart
 * contract agent's home page in the browser. The home page address comes from the redirect
 * service. An empty address produces a tip asking for the agent address to be configured, and any
 * exception is logged and shown as an error. buildSmartContractUrl builds a similar address itself
 * from the configured base URL, a login authorization code, the current account and an optional
 * client id.
 */
package kd.conc.conbs.formplugin.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.impl.LoginAuthenticationServiceImpl;
import kd.conc.conbs.business.helper.LicenseHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.helper.agent.SmartContractAuthHelper;
import kd.conc.conbs.business.service.agent.SmartContractRedirectService;

public class ConcSmPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ConcSmPlugin.class);

    private static final String SMART_CONTRACT_URL_KEY = "baseurl";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The form's open event goes to the helper together with the entity key and the fixed code
        // string, so the check runs before anything is shown.
        LicenseHelper.licenseCheck(e, "mscon_examinerecord", "4B5/AQ5Y/RMX");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        try {
            Map<String, String> params = new HashMap<>();
            // The home page is requested with an empty parameter map; an empty result is reported
            // as a tip and nothing is opened.
            String targetUrl = SmartContractRedirectService.buildRedirectUrl("home_page", params, null, false);
            if (targetUrl.isEmpty()) {
                getView().showTipNotification(ResManager.loadKDString("请在合同云的基础设置中完善智能体地址。",
                        "ParamConfigPlugin_2", "conc-conbs"));
                return;
            }
            getView().openUrl(targetUrl);
        } catch (Exception e) {
            log.error("打开合同智能体页面失败", e);
            getView().showErrorNotification(ResManager.loadKDString("打开合同智能体页面失败。",
                    "ParamConfigPlugin_1", "conc-conbs"));
        }
    }


    /**
     * The authorization code is generated before the base URL is checked, so a code is requested
     * even when the result ends up empty. With base B, code C and account A, the result is
     * B?ticket=C&grant_type=authorization_ticket&iga_client_id=kd_smart_contract&source_platform=cosmic_erp&instanceAccountId=A.
     */
    String buildSmartContractUrl() {
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        Account account = AccountUtils.getAccountById(accountId);
        LoginAuthenticationServiceImpl loginAuthService = new LoginAuthenticationServiceImpl();
        Map<String, Object> authorizaCode = loginAuthService.generateAuthorizaCode(null,
                account, String.valueOf(RequestContext.get().getCurrUserId()));

        String baseUrl = getSmartContractBaseUrl();
        // The literal "null" is rejected because getSmartContractBaseUrl turns a missing parameter
        // into that string.
        if (baseUrl == null || baseUrl.isEmpty() || baseUrl.equals("null")) {
            return "";
        }

        //拼接 ticket 参数
        //- ticket：授权码
        //- grant_type：授权模式
        //- iga_client_id：应用编号
        //- source_platform：来源平台，固定为 「cosmic_erp」
        Object redirect = Optional.ofNullable(authorizaCode.get("code")).orElseGet(() -> "");
        baseUrl = baseUrl + "?ticket=" + redirect
                + "&grant_type=authorization_ticket&iga_client_id=kd_smart_contract"
                + "&source_platform=cosmic_erp"
                + "&instanceAccountId=" + accountId;

        // The client id is added last, and only when client authentication is enabled.
        if (SmartContractAuthHelper.isClientAuthEnabled()) {
            String clientId = SmartContractAuthHelper.getClientId();
            baseUrl = baseUrl + "&client_id=" + clientId;
        }

        return baseUrl;
    }

    private static String getSmartContractBaseUrl() {
        return String.valueOf(ParamSettingsInfoHelper.getDefineParameter(SMART_CONTRACT_URL_KEY));
    }
}
