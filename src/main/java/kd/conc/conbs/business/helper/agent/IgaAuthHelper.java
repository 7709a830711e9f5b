/*
 * Obtains and caches an access token for a contract agent service, and wraps user center SDK
 * queries that take such a token. A token comes from turning the current request's account and
 * user into a login authorization ticket. That ticket is posted with client id, source platform
 * and account id to the configured API address, and the token and its lifetime are read from the
 * JSON reply. getAccessTokenWithCache first looks in an app cache keyed by user id and drops
 * entries close to expiry. On a miss it runs the full ticket-and-token path, which stores the new
 * result back. Settings come from ParamSettingsInfoHelper, with fixed fallbacks for client id and
 * source platform, while both service addresses must be configured.
 */
package kd.conc.conbs.business.helper.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.impl.LoginAuthenticationServiceImpl;
import kd.bos.url.UrlService;
import kd.bos.usercenter.sdk.UserCenterSdk;
import kd.bos.usercenter.sdk.model.Agent;
import kd.bos.usercenter.sdk.model.Product;
import kd.bos.usercenter.sdk.model.ProductInstance;
import kd.bos.usercenter.sdk.model.Tenant;
import kd.bos.usercenter.sdk.model.TokenResult;
import kd.bos.usercenter.sdk.model.User;
import kd.bos.usercenter.sdk.model.UserCenterSdkResult;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.common.utils.ApacheHttpClientUtils;

public class IgaAuthHelper {

  private static final Log logger = LogFactory.getLog(IgaAuthHelper.class);

  private static final String LOG_TAG = "[合同智能体] ";

  // === 参数 key ===

  public static final String PARAM_KEY_SMART_CONTRACT_BASE_URL = "baseurl";

  /**
   * Parameter holding the address that token requests are posted to, kept apart from the base URL
   * that the auth URL builders attach a ticket to.
   */
  public static final String PARAM_KEY_SMART_CONTRACT_API_URL = "sc_api_url";

  private static final String PARAM_KEY_IGA_CLIENT_ID = "iga_client_id";

  private static final String PARAM_KEY_SOURCE_PLATFORM = "source_platform";

  // === 默认值 ===

  private static final String DEFAULT_GRANT_TYPE = "authorization_ticket";

  /**
   * Grant type actually sent, both in the token request body and in every query string, since
   * getGrantType returns this constant.
   */
  private static final String API_GRANT_TYPE = "authorization_ticket";

  /**
   * Used when the client id parameter is missing, empty or the literal text "null".
   */
  private static final String DEFAULT_IGA_CLIENT_ID = "kd_smart_contract";

  /**
   * Used when the source platform parameter is missing, empty or the literal text "null".
   */
  private static final String DEFAULT_SOURCE_PLATFORM = "cosmic_erp";

  // === API 接口路径 ===

  private static final String API_PATH_TOKEN = "/api/iga/auth/token";

  // === 缓存 ===

  private static final String CACHE_KEY_PREFIX = "iga_token:";

  /**
   * Serves two roles: the fixed lifetime of every cache entry, and the token lifetime assumed when
   * the reply carries no positive expiresIn or a TokenResult has none set.
   */
  private static final int CACHE_TTL_SECONDS = 7200;

  /**
   * Margin before expiry at which a cached token is treated as stale, so a token is not handed out
   * just before it lapses.
   */
  private static final int TOKEN_EXPIRE_BUFFER_SECONDS = 300;

  /**
   * A missing value, an empty string or the literal text "null" raises KDBizException instead of
   * returning, so callers never see an empty address.
   */
  public static String getSmartContractBaseUrl() {
    Object value = ParamSettingsInfoHelper.getDefineParameter(PARAM_KEY_SMART_CONTRACT_BASE_URL);
    if (value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isEmpty()) {
      throw new KDBizException(String.format(ResManager.loadKDString(String.format(
          "合同智能体服务地址未配置，参数 key：%s。", PARAM_KEY_SMART_CONTRACT_BASE_URL),
          "IgaAuthHelper_0", "conc-conbs", new Object[0])));
    }
    String url = String.valueOf(value);
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  public static String getSmartContractApiBaseUrl() {
    Object value = ParamSettingsInfoHelper.getDefineParameter(PARAM_KEY_SMART_CONTRACT_API_URL);
    if (value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isEmpty()) {
      throw new KDBizException(String.format(ResManager.loadKDString(String.format(
          "合同智能体 API 接口地址未配置，参数 key：%s。", PARAM_KEY_SMART_CONTRACT_API_URL),
          "IgaAuthHelper_1", "conc-conbs", new Object[0])));
    }
    String url = String.valueOf(value);
    while (url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  /**
   * Failures are logged rather than thrown; callers get null both when the lookup throws and when
   * it gives null or an empty string.
   */
  public static String getErpOriginUrl() {
    try {
      String originUrl = UrlService.getDomainContextUrl();
      if (originUrl != null && !originUrl.isEmpty()) {
        while (originUrl.endsWith("/")) {
          originUrl = originUrl.substring(0, originUrl.length() - 1);
        }
        return originUrl;
      }
    } catch (Exception e) {
      logger.error(LOG_TAG + "获取 ERP 来源地址失败", e);
    }
    logger.warn(LOG_TAG + "ERP 来源地址获取为空");
    return null;
  }

  /**
   * Never returns null, because any unusable parameter value falls back to the default client id.
   */
  private static String getIgaClientId() {
    Object value = ParamSettingsInfoHelper.getDefineParameter(PARAM_KEY_IGA_CLIENT_ID);
    if (value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isEmpty()) {
      return DEFAULT_IGA_CLIENT_ID;
    }
    return String.valueOf(value);
  }

  private static String getSourcePlatform() {
    Object value = ParamSettingsInfoHelper.getDefineParameter(PARAM_KEY_SOURCE_PLATFORM);
    if (value == null || "null".equals(String.valueOf(value)) || String.valueOf(value).isEmpty()) {
      return DEFAULT_SOURCE_PLATFORM;
    }
    return String.valueOf(value);
  }

  private static String getGrantType() {
    return API_GRANT_TYPE;
  }

  /**
   * Read from the current request on each call; the token request body omits it when it is null or
   * empty, while the URL builders concatenate it as is.
   */
  private static String getInstanceAccountId() {
    return RequestContext.get().getAccountId();
  }

  /**
   * The fragment starts with "&", so it is meant to follow an existing query; values are joined
   * unencoded, and a null account id appears as the text "null".
   */
  public static String buildAuthQueryParams() {
    return "&grant_type=" + getGrantType()
        + "&iga_client_id=" + getIgaClientId()
        + "&source_platform=" + getSourcePlatform()
        + "&instanceAccountId=" + getInstanceAccountId();
  }

  /**
   * Issues a one-time authorization code for the current account and user through the login
   * service and uses it as the ticket. Both an exception and a reply without "code" give "", which
   * every caller tests with isEmpty.
   */
  public static String generateTicket() {
    try {
      RequestContext ctx = RequestContext.get();
      String accountId = ctx.getAccountId();
      Account account = AccountUtils.getAccountById(accountId);

      LoginAuthenticationServiceImpl loginAuthService = new LoginAuthenticationServiceImpl();
      Map<String, Object> authorizaCode = loginAuthService.generateAuthorizaCode(
          null, account, String.valueOf(ctx.getCurrUserId()));
      String ticket = (String) Optional.ofNullable(authorizaCode.get("code")).orElse("");

      logger.info(LOG_TAG + "IGA 授权票据生成成功，accountId={}", accountId);
      return ticket;
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA 授权票据生成失败", e);
      return "";
    }
  }

  /**
   * Errors after the address lookup come back as a TokenResult rather than an exception. A missing
   * API address still throws KDBizException from here, because that lookup runs before the try.
   */
  private static TokenResult getAccessToken(String ticket) {
    String igaClientId = getIgaClientId();
    String sourcePlatform = getSourcePlatform();
    String instanceAccountId = getInstanceAccountId();

    String url = getSmartContractApiBaseUrl() + API_PATH_TOKEN;

    Map<String, String> requestBody = new HashMap<>(6);
    requestBody.put("grant_type", API_GRANT_TYPE);
    requestBody.put("ticket", ticket);
    requestBody.put("iga_client_id", igaClientId);
    requestBody.put("source_platform", sourcePlatform);
    if (instanceAccountId != null && !instanceAccountId.isEmpty()) {
      requestBody.put("instanceAccountId", instanceAccountId);
    }
    // The client id is added only when client auth is enabled in SmartContractAuthHelper and a
    // non-empty id is configured.
    if (SmartContractAuthHelper.isClientAuthEnabled()) {
      String clientId = SmartContractAuthHelper.getClientId();
      if (clientId != null && !clientId.isEmpty()) {
        requestBody.put("clientId", clientId);
      }
    }
    String jsonBody = JSON.toJSONString(requestBody);

    Map<String, String> headers = new HashMap<>(2);
    headers.put("Content-Type", "application/json");
    headers.put("X-Api-Secret", SmartContractAuthHelper.getApiTokenSecret());

    try {
      logger.info(LOG_TAG + "调用 SC IGA API Token 接口，igaClientId={}, sourcePlatform={}", igaClientId, sourcePlatform);
      logger.info(LOG_TAG + "调用 SC IGA API Token 接口，url={}", url);

      // Both timeout arguments are 10000; a timeout or I/O error lands in the catch below and
      // yields an empty result.
      String responseBody = ApacheHttpClientUtils.postJson(url, jsonBody, headers, 10000, 10000);

      // 解析响应 {"code":200,"data":{"accessToken":"xxx","expiresIn":86400},"msg":"ok"}
      JSONObject resp = JSON.parseObject(responseBody);
      // getIntValue reads a missing code as 0, so a reply without a code is reported as an error
      // with errorCode "0".
      int code = resp.getIntValue("code");
      if (code != 200) {
        String msg = resp.getString("msg");
        logger.error(LOG_TAG + "SC IGA API Token 接口返回错误，code={}, msg={}", code, msg);
        TokenResult failResult = new TokenResult();
        failResult.setErrorCode(String.valueOf(code));
        failResult.setMessage(msg);
        return failResult;
      }

      JSONObject data = resp.getJSONObject("data");
      if (data == null) {
        logger.error(LOG_TAG + "SC IGA API Token 接口响应 data 为空");
        TokenResult failResult = new TokenResult();
        // "-1" marks a 200 reply that failed local checks, keeping it distinct from codes returned
        // by the server.
        failResult.setErrorCode("-1");
        failResult.setMessage("响应 data 为空");
        return failResult;
      }

      String accessToken = data.getString("accessToken");
      if (accessToken == null || accessToken.isEmpty()) {
        logger.error(LOG_TAG + "SC IGA API Token 接口返回 accessToken 为空");
        TokenResult failResult = new TokenResult();
        failResult.setErrorCode("-1");
        failResult.setMessage("accessToken 为空");
        return failResult;
      }

      // A missing expiresIn reads as 0; zero or negative values are replaced by CACHE_TTL_SECONDS,
      // so a stored lifetime is always positive.
      int expiresIn = data.getIntValue("expiresIn");
      logger.info(LOG_TAG + "SC IGA API Token 获取成功，igaClientId={}, expiresIn={}s", igaClientId, expiresIn);

      TokenResult result = new TokenResult();
      // "200" is the success marker that authenticate and getValidAccessToken compare against.
      result.setErrorCode("200");
      result.setAccessToken(accessToken);
      result.setExpiresIn(expiresIn > 0 ? expiresIn : CACHE_TTL_SECONDS);
      return result;
    } catch (Exception e) {
      logger.error(LOG_TAG + "SC IGA API Token 接口调用异常，igaClientId={}", igaClientId, e);
      // No error code is set here, so authenticate treats this result as a failure because the
      // code is not "200".
      return new TokenResult();
    }
  }

  /**
   * The base URL is looked up before a ticket is generated, so a missing address throws before any
   * ticket is issued; an empty ticket gives "".
   */
  private static String buildAuthUrl() {
    String baseUrl = getSmartContractBaseUrl();
    if (baseUrl == null || baseUrl.isEmpty() || "null".equals(baseUrl)) {
      logger.warn(LOG_TAG + "合同智能体服务地址未配置，无法构建鉴权 URL");
      return "";
    }
    String ticket = generateTicket();
    if (ticket.isEmpty()) {
      logger.warn(LOG_TAG + "IGA 授权票据生成失败，无法构建鉴权 URL");
      return "";
    }
    String grantType = getGrantType();
    String igaClientId = getIgaClientId();
    String sourcePlatform = getSourcePlatform();
    String instanceAccountId = getInstanceAccountId();

    String url = baseUrl + "?ticket=" + ticket
        + "&grant_type=" + grantType
        + "&iga_client_id=" + igaClientId
        + "&source_platform=" + sourcePlatform
        + "&instanceAccountId=" + instanceAccountId;

    logger.info(LOG_TAG + "IGA 鉴权 URL 构建完成，智能体地址={}, igaClientId={}", baseUrl, igaClientId);
    return url;
  }

  /**
   * Same URL shape as the ticket-generating overload, but with a caller-supplied ticket that is
   * not checked for emptiness.
   */
  private static String buildAuthUrl(String ticket) {
    String baseUrl = getSmartContractBaseUrl();
    if (baseUrl == null || baseUrl.isEmpty() || "null".equals(baseUrl)) {
      logger.warn(LOG_TAG + "合同智能体服务地址未配置，无法构建鉴权 URL");
      return "";
    }
    String grantType = getGrantType();
    String igaClientId = getIgaClientId();
    String sourcePlatform = getSourcePlatform();
    String instanceAccountId = getInstanceAccountId();

    return baseUrl + "?ticket=" + ticket
        + "&grant_type=" + grantType
        + "&iga_client_id=" + igaClientId
        + "&source_platform=" + sourcePlatform
        + "&instanceAccountId=" + instanceAccountId;
  }

  /**
   * Logs the user name on success and the SDK message otherwise; any exception yields an empty
   * result object instead of propagating.
   */
  public static UserCenterSdkResult<User> getCurrentUser(String token) {
    try {
      UserCenterSdkResult<User> result = UserCenterSdk.getCurrentUser(token);
      if (result.isSuccess()) {
        logger.info(LOG_TAG + "IGA 获取当前用户成功：{}", result.getData().getName());
      } else {
        logger.error(LOG_TAG + "IGA 获取当前用户失败：{}", result.getMessage());
      }
      return result;
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA 获取当前用户异常", e);
      return new UserCenterSdkResult<>();
    }
  }

  /**
   * Same pattern as getCurrentUser: success logs the tenant name, and an exception gives an empty
   * result.
   */
  public static UserCenterSdkResult<Tenant> getCurrentTenant(String token) {
    try {
      UserCenterSdkResult<Tenant> result = UserCenterSdk.getCurrentTenant(token);
      if (result.isSuccess()) {
        logger.info(LOG_TAG + "IGA 获取当前租户成功：{}", result.getData().getName());
      } else {
        logger.error(LOG_TAG + "IGA 获取当前租户失败：{}", result.getMessage());
      }
      return result;
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA 获取当前租户异常", e);
      return new UserCenterSdkResult<>();
    }
  }

  /**
   * isQueryTenant is passed through unchanged to the SDK; exceptions give an empty result.
   */
  public static UserCenterSdkResult<ProductInstance> getCurrentProduct(String token, boolean isQueryTenant) {
    try {
      UserCenterSdkResult<ProductInstance> result = UserCenterSdk.getCurrentProduct(token, isQueryTenant);
      if (result.isSuccess()) {
        logger.info(LOG_TAG + "IGA 获取当前产品实例成功：{}", result.getData().getName());
      } else {
        logger.error(LOG_TAG + "IGA 获取当前产品实例失败：{}", result.getMessage());
      }
      return result;
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA 获取当前产品实例异常", e);
      return new UserCenterSdkResult<>();
    }
  }

  public static List<Agent> getUserAgents(String token) {
    try {
      List<Agent> agents = UserCenterSdk.getUserAgents(token);
      logger.info(LOG_TAG + "IGA 获取用户智能体列表成功，数量：{}", agents != null ? agents.size() : 0);
      // A null list from the SDK and any exception both become an empty immutable list, so callers
      // can iterate without a null check but cannot add to the result.
      return agents != null ? agents : Collections.emptyList();
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA 获取用户智能体列表异常", e);
      return Collections.emptyList();
    }
  }

  public static List<Agent> getUserAgentLicense(String token) {
    try {
      List<Agent> licenses = UserCenterSdk.getUserAgentLicense(token);
      logger.info(LOG_TAG + "IGA 获取用户智能体许可列表成功，数量：{}", licenses != null ? licenses.size() : 0);
      // Same null and exception handling as getUserAgents.
      return licenses != null ? licenses : Collections.emptyList();
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA 获取用户智能体许可列表异常", e);
      return Collections.emptyList();
    }
  }

  public static boolean checkUserAgentPerm(String token, String agentNum, String permItemId) {
    try {
      return UserCenterSdk.checkUserAgentPerm(token, agentNum, permItemId);
    } catch (Exception e) {
      // Any exception is reported as denial, so a failed check never grants permission.
      logger.error(LOG_TAG + "IGA 用户权限检查异常，agentNum={}, permItemId={}", agentNum, permItemId, e);
      return false;
    }
  }

  public static Product getProductInfo(String token) {
    try {
      return UserCenterSdk.getProductInfo(token);
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA 获取许可产品信息异常", e);
      // Returns null on any exception, so callers must check before use.
      return null;
    }
  }

  // ========== Token 缓存 ==========

  private static String buildCacheKey(long userId) {
    // One entry per user; for example, user 1001 maps to "iga_token:1001".
    return CACHE_KEY_PREFIX + userId;
  }

  private static void cacheTokenResult(long userId, TokenResult tokenResult) {
    try {
      int expiresInSeconds = tokenResult.getExpiresIn() != null
          ? tokenResult.getExpiresIn().intValue() : CACHE_TTL_SECONDS;
      // The absolute expiry is stored in epoch ms. For example, expiresIn 86400 written at time T
      // gives T+86400000, but the entry itself lives only 7200 seconds, so a long-lived token is
      // refetched after two hours. A 600-second token is judged stale by isTokenValid after 300
      // seconds. The 1000L keeps the multiplication in long.
      long tokenExpireTimeMs = System.currentTimeMillis() + expiresInSeconds * 1000L;

      Map<String, String> tokenMap = new HashMap<>(2);
      tokenMap.put("accessToken", tokenResult.getAccessToken());
      tokenMap.put("tokenExpireTime", String.valueOf(tokenExpireTimeMs));

      String cacheKey = buildCacheKey(userId);
      MsconAppCacheHelper.put(cacheKey, tokenMap, CACHE_TTL_SECONDS);
      logger.info(LOG_TAG + "IGA Token 已缓存，userId={}, cacheTTL={}s, tokenExpireTime={}",
          userId, CACHE_TTL_SECONDS, tokenExpireTimeMs);
    } catch (Exception e) {
      // Write errors are logged and swallowed so a successful authentication still returns its
      // token.
      logger.error(LOG_TAG + "IGA Token 缓存写入失败，userId={}", userId, e);
    }
  }

  private static Map<String, String> getCachedTokenMap(long userId) {
    try {
      String cacheKey = buildCacheKey(userId);
      // Read errors give null, which getAccessTokenWithCache treats the same as a cache miss.
      return (Map<String, String>) MsconAppCacheHelper.get(cacheKey, Map.class);
    } catch (Exception e) {
      logger.error(LOG_TAG + "IGA Token 缓存读取失败，userId={}", userId, e);
      return null;
    }
  }

  /**
   * A token counts as valid only while now plus the 300-second buffer is before the stored expiry.
   * A missing, empty or unparsable expiry counts as invalid.
   */
  private static boolean isTokenValid(Map<String, String> tokenMap) {
    if (tokenMap == null) {
      return false;
    }
    String expireTimeStr = tokenMap.get("tokenExpireTime");
    if (expireTimeStr == null || expireTimeStr.isEmpty()) {
      return false;
    }
    try {
      long tokenExpireTimeMs = Long.parseLong(expireTimeStr);
      long bufferMs = TOKEN_EXPIRE_BUFFER_SECONDS * 1000L;
      return System.currentTimeMillis() + bufferMs < tokenExpireTimeMs;
    } catch (NumberFormatException e) {
      logger.warn(LOG_TAG + "IGA Token 过期时间解析失败：{}", expireTimeStr);
      return false;
    }
  }

  /**
   * The rebuilt result carries only the token and the "200" marker, not the lifetime.
   */
  private static TokenResult buildTokenResultFromMap(Map<String, String> tokenMap) {
    TokenResult result = new TokenResult();
    result.setErrorCode("200");
    result.setAccessToken(tokenMap.get("accessToken"));
    return result;
  }

  /**
   * A stale entry is removed before re-authenticating. A miss or stale entry goes to
   * authenticate(), which caches the new token under the current request user id, not under the
   * userId argument.
   */
  public static TokenResult getAccessTokenWithCache(long userId) {
    Map<String, String> tokenMap = getCachedTokenMap(userId);
    if (tokenMap != null) {
      if (isTokenValid(tokenMap)) {
        logger.info(LOG_TAG + "IGA Token 缓存命中且有效，userId={}", userId);
        return buildTokenResultFromMap(tokenMap);
      } else {
        String cacheKey = buildCacheKey(userId);
        MsconAppCacheHelper.remove(cacheKey);
        logger.info(LOG_TAG + "IGA Token 缓存已过期，走完整鉴权，userId={}", userId);
      }
    }
    return authenticate();
  }

  public static TokenResult getAccessTokenWithCache() {
    long userId = RequestContext.get().getCurrUserId();
    return getAccessTokenWithCache(userId);
  }

  public static String getValidAccessToken() {
    TokenResult tokenResult = getAccessTokenWithCache();
    // A token is returned only with the "200" marker and a non-empty value; every other outcome is
    // logged and returns null.
    if (tokenResult != null && "200".equals(tokenResult.getErrorCode())
        && tokenResult.getAccessToken() != null && !tokenResult.getAccessToken().isEmpty()) {
      return tokenResult.getAccessToken();
    }
    logger.error(LOG_TAG + "IGA 获取有效 accessToken 失败，errorCode={}",
        tokenResult != null ? tokenResult.getErrorCode() : "null");
    return null;
  }

  public static void removeCachedToken() {
    long userId = RequestContext.get().getCurrUserId();
    removeCachedToken(userId);
  }

  /**
   * The entry is removed whether or not it exists, so the next getAccessTokenWithCache call runs
   * the full authentication.
   */
  public static void removeCachedToken(long userId) {
    String cacheKey = buildCacheKey(userId);
    MsconAppCacheHelper.remove(cacheKey);
    logger.info(LOG_TAG + "IGA Token 缓存已清除，userId={}", userId);
  }

  // ========== 完整鉴权流程 ==========

  private static TokenResult authenticate() {
    String ticket = generateTicket();
    // An empty ticket stops here with a TokenResult that has no error code, so no token request is
    // sent.
    if (ticket.isEmpty()) {
      logger.error(LOG_TAG + "鉴权失败：ticket 生成失败");
      return new TokenResult();
    }
    return authenticate(ticket);
  }

  private static TokenResult authenticate(String ticket) {
    TokenResult tokenResult = getAccessToken(ticket);
    // Non-"200" results are returned unchanged, so callers can read the server code and message.
    if (!"200".equals(tokenResult.getErrorCode())) {
      logger.error(LOG_TAG + "鉴权失败：获取访问令牌失败，errorCode={}", tokenResult.getErrorCode());
      return tokenResult;
    }

    logger.info(LOG_TAG + "鉴权完成，accessToken 获取成功");

    // The cache is written only after success. A failure in the request context lookup is logged,
    // and the token is still returned.
    try {
      long userId = RequestContext.get().getCurrUserId();
      cacheTokenResult(userId, tokenResult);
    } catch (Exception e) {
      logger.warn(LOG_TAG + "鉴权成功但缓存写入失败", e);
    }

    return tokenResult;
  }

}
