/*
 * Builds the sign-in URL that sends a user to a smart-contract page through IGA authentication.
 * The public overloads all end in the four-argument buildRedirectUrl. It asks IgaAuthHelper for
 * the base URL and a ticket, then resolves the target page path from the menu key. The page path
 * comes from parameter settings or falls back to a built-in default. The target page URL, with
 * iframe mode and custom query parameters, is URL-encoded into the redirect_url parameter of the
 * outer authentication URL.
 */
package kd.conc.conbs.business.service.agent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.business.helper.agent.IgaAuthHelper;
import kd.conc.conbs.business.helper.agent.SmartContractAuthHelper;

public class SmartContractRedirectService {

    private static final Log logger = LogFactory.getLog(SmartContractRedirectService.class);

    /**
     * Menu keys accepted by getPagePath; any other key resolves to the smart-review default path.
     */
    public static final String MENU_REVIEW_RULE = "review_rule";
    public static final String MENU_REVIEW_SCHEME = "review_scheme";
    public static final String MENU_SMART_REVIEW = "smart_review";
    public static final String MENU_HOME_PAGE = "home_page";
    public static final String MENU_SMART_COMPARE = "smart_compare";
    public static final String MENU_SMART_COMPARE_HISTORY = "smart_compare_history";

    /**
     * Parameter-settings keys, one per menu key, whose configured value overrides the matching
     * default page path.
     */
    private static final String PARAM_KEY_PAGE_REVIEW_RULE = "sc_page_review_rule";
    private static final String PARAM_KEY_PAGE_REVIEW_SCHEME = "sc_page_review_scheme";
    private static final String PARAM_KEY_PAGE_SMART_REVIEW = "sc_page_smart_review";
    private static final String PARAM_KEY_PAGE_HOME_PAGE = "sc_page_home_page";
    private static final String PARAM_KEY_PAGE_SMART_COMPARE = "sc_page_smart_compare";
    private static final String PARAM_KEY_PAGE_SMART_COMPARE_HISTORY = "sc_page_compare_history";

    /**
     * Fallback paths used when no setting is configured; the two scheme paths already carry a
     * query string, which buildRedirectUrlWithParams detects by the "?".
     */
    private static final String DEFAULT_PAGE_REVIEW_RULE = "/aicontract/scheme?tab=rule";
    private static final String DEFAULT_PAGE_REVIEW_SCHEME = "/aicontract/scheme?tab=scheme";
    private static final String DEFAULT_PAGE_SMART_REVIEW = "/aicontract/review/work";
    private static final String DEFAULT_PAGE_HOME_PAGE = "/aicontract/review";
    private static final String DEFAULT_PAGE_SMART_COMPARE = "/aicontract/compare";
    private static final String DEFAULT_PAGE_SMART_COMPARE_HISTORY = "/aicontract/compare/history";

    /**
     * Shorthand for iframe mode with no custom parameters and no path suffix.
     */
    public static String buildRedirectUrl(String menuKey) {
        return buildRedirectUrl(menuKey, null, null, true);
    }

    public static String buildRedirectUrl(String menuKey, Map<String, String> customParams) {
        return buildRedirectUrl(menuKey, customParams, null, true);
    }

    public static String buildRedirectUrl(String menuKey, Map<String, String> customParams, String pathSuffix) {
        return buildRedirectUrl(menuKey, customParams, pathSuffix, true);
    }

    /**
     * Returns an empty string when no ticket can be generated, so callers must treat "" as failure
     * rather than as a URL.
     */
    public static String buildRedirectUrl(String menuKey, Map<String, String> customParams, String pathSuffix, boolean isIframe) {
        String baseUrl = getBaseUrlFromHelper();

        String ticket = IgaAuthHelper.generateTicket();
        if (ticket == null || ticket.isEmpty()) {
            logger.warn("IGA 授权票据生成失败，无法构建跳转 URL，menuKey={}", menuKey);
            return "";
        }

        String pagePath = getPagePath(menuKey);
        // The suffix is joined with a slash, e.g. smart_review with suffix "123" gives
        // "/aicontract/review/work/123" when no setting overrides it.
        if (pathSuffix != null && !pathSuffix.isEmpty()) {
            pagePath = pagePath + "/" + pathSuffix;
        }
        String redirectUrl = buildRedirectUrlWithParams(baseUrl, pagePath, customParams, isIframe);
        String encodedRedirectUrl;
        try {
            // The whole target URL is encoded so that its own "?" and "&" stay inside redirect_url
            // instead of splitting into outer query parameters; if encoding fails, the raw URL is
            // used.
            encodedRedirectUrl = URLEncoder.encode(redirectUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logger.warn("URL 编码失败，使用未编码的 redirectUrl，menuKey={}", menuKey, e);
            encodedRedirectUrl = redirectUrl;
        }

        // The ticket is always the first query parameter on the base URL, followed by whatever
        // IgaAuthHelper.buildAuthQueryParams returns.
        StringBuilder urlBuilder = new StringBuilder(baseUrl)
                .append(baseUrl.endsWith("/") ? "" : "/")
                .append("?ticket=").append(ticket)
                .append(IgaAuthHelper.buildAuthQueryParams());

        // client_id is added only when client authentication is switched on.
        if (SmartContractAuthHelper.isClientAuthEnabled()) {
            String clientId = SmartContractAuthHelper.getClientId();
            urlBuilder.append("&client_id=").append(clientId);
        }

        // redirect_url is appended last, after all authentication parameters.
        urlBuilder.append("&redirect_url=").append(encodedRedirectUrl);

        String url = urlBuilder.toString();

        logger.info("合同智能体跳转 URL 构建完成，menuKey={}, pagePath={}, clientAuthEnabled={}",
                menuKey, pagePath, SmartContractAuthHelper.isClientAuthEnabled());

        return url;
    }

    /**
     * Prefixes the page path with the base URL; queryStarted picks "?" for the first parameter and
     * "&" after it. E.g. "/aicontract/scheme?tab=rule" in iframe mode becomes
     * "...?tab=rule&mode=iframe". Custom keys and values are appended unencoded, in the map's
     * iteration order.
     */
    private static String buildRedirectUrlWithParams(String baseUrl, String pagePath, Map<String, String> customParams, boolean isIframe) {
        StringBuilder redirectUrl = new StringBuilder(baseUrl).append(pagePath);
        boolean queryStarted = pagePath.contains("?");
        
        if (isIframe) {
            redirectUrl.append(queryStarted ? "&" : "?").append("mode=iframe");
            queryStarted = true;
        }
        
        if (customParams != null && !customParams.isEmpty()) {
            for (Map.Entry<String, String> entry : customParams.entrySet()) {
                redirectUrl.append(queryStarted ? "&" : "?")
                        .append(entry.getKey()).append("=").append(entry.getValue());
                queryStarted = true;
            }
        }
        
        return redirectUrl.toString();
    }

    /**
     * A switch on a null String throws NullPointerException, so menuKey must be non-null. An
     * unknown key returns the smart-review default directly, ignoring any configured smart-review
     * path.
     */
    private static String getPagePath(String menuKey) {
        switch (menuKey) {
            case MENU_REVIEW_RULE:
                return getConfiguredPagePath(PARAM_KEY_PAGE_REVIEW_RULE, DEFAULT_PAGE_REVIEW_RULE);
            case MENU_REVIEW_SCHEME:
                return getConfiguredPagePath(PARAM_KEY_PAGE_REVIEW_SCHEME, DEFAULT_PAGE_REVIEW_SCHEME);
            case MENU_SMART_REVIEW:
                return getConfiguredPagePath(PARAM_KEY_PAGE_SMART_REVIEW, DEFAULT_PAGE_SMART_REVIEW);
            case MENU_HOME_PAGE:
                return getConfiguredPagePath(PARAM_KEY_PAGE_HOME_PAGE, DEFAULT_PAGE_HOME_PAGE);
            case MENU_SMART_COMPARE:
                return getConfiguredPagePath(PARAM_KEY_PAGE_SMART_COMPARE, DEFAULT_PAGE_SMART_COMPARE);
            case MENU_SMART_COMPARE_HISTORY:
                return getConfiguredPagePath(PARAM_KEY_PAGE_SMART_COMPARE_HISTORY, DEFAULT_PAGE_SMART_COMPARE_HISTORY);
            default:
                logger.warn("未知的菜单标识：{}，使用智能审查默认路径", menuKey);
                return DEFAULT_PAGE_SMART_REVIEW;
        }
    }

    // Reads a page path from the parameter settings; falls back to the default when unset,
    // otherwise ensures a leading slash and strips trailing slashes.
    private static String getConfiguredPagePath(String paramKey, String defaultPath) {
        Object value = ParamSettingsInfoHelper.getDefineParameter(paramKey);
        // The literal text "null" counts as unset too. A configured "aicontract/review/" becomes
        // "/aicontract/review", and "/" stays "/".
        if (value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isEmpty()) {
            return defaultPath;
        }
        String path = String.valueOf(value);
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Null or empty input becomes "/"; otherwise a leading slash is added and trailing slashes are
     * removed, e.g. "x//" becomes "/x".
     */
    private static String normalizeRoutePath(String routePath) {
        if (routePath == null || routePath.isEmpty()) {
            return "/";
        }
        if (!routePath.startsWith("/")) {
            routePath = "/" + routePath;
        }
        while (routePath.length() > 1 && routePath.endsWith("/")) {
            routePath = routePath.substring(0, routePath.length() - 1);
        }
        return routePath;
    }

    /**
     * The same base URL is used both as the outer authentication URL and as the prefix of the
     * encoded redirect target.
     */
    private static String getBaseUrlFromHelper() {
        return IgaAuthHelper.getSmartContractBaseUrl();
    }
}
