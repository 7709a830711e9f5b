/*
 * Reads client-auth settings from platform parameters and obtains a per-user sc_token from the
 * smart contract platform, keeping it in the app cache. getValidScToken resolves the client id,
 * reads a cached map keyed by user and client id, and returns its token when the stored expiry is
 * more than five minutes away. Otherwise requestAndCacheScToken gets an auth_token from
 * IgaAuthHelper, posts the client id and secret to the token endpoint, and caches the token with
 * its absolute expiry. When the client id or secret is missing, the code throws if the auth switch
 * is on, and otherwise logs and yields null. The upload-sign and API-token secrets throw whenever
 * they are missing.
 */
package kd.conc.conbs.business.helper.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.MsconAppCacheHelper;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;
import kd.conc.conbs.common.utils.ApacheHttpClientUtils;

/**
 * 合同智能体平台客户端认证辅助工具类
 * 使用 clientId + clientSecret 申请 sc_token 并缓存
 */
public class SmartContractAuthHelper {

    private static final Log logger = LogFactory.getLog(SmartContractAuthHelper.class);

    /** 统一日志前缀 */
    private static final String LOG_TAG = "[合同智能体] ";

    /** 参数设置中的客户端认证开关 key：开启后使用 clientId + clientSecret 申请 sc_token */
    public static final String PARAM_KEY_CLIENT_AUTH_ENABLED = "sc_auth_enabled";
    public static final String PARAM_KEY_CLIENT_ID = "sc_client_id";
    private static final String PARAM_KEY_CLIENT_SECRET = "sc_client_secret";
    /**
     * 文件上传签名密钥参数 key。
     */
    private static final String PARAM_KEY_UPLOAD_SIGN_SECRET = "sc_upload_sign_secret";

    /**
     * API Token 共享密钥参数 key。
     */
    public static final String PARAM_KEY_API_TOKEN_SECRET = "sc_api_token_secret";

    // ============ 缓存配置常量 ============
    /** sc_token 缓存 key 前缀 */
    private static final String SC_TOKEN_CACHE_KEY_PREFIX = "sc_token:";

    /** 缓存有效期（秒）：7200 秒（2小时） */
    private static final int CACHE_TTL_SECONDS = 7200;

    /** Token 过期时间缓冲（秒）：提前 300 秒（5分钟）判定过期，避免边界失效 */
    private static final int TOKEN_EXPIRE_BUFFER_SECONDS = 300;

    /** sc_token 申请接口路径 */
    private static final String SC_AUTH_TOKEN_PATH = "/api/sc/auth/token";

    /**
     * 检查平台参数设置中的客户端认证开关是否开启。
     * <p>
     * 参数 key：sc_auth_enabled
     * <p>
     * 取值约定：
     * - true：表示使用 clientId + clientSecret 去合同智能化平台申请 sc_token
     * - false/未配置：表示不走客户端认证链路
     *
     */
    public static boolean isClientAuthEnabled() {
        Object value;
        value = ParamSettingsInfoHelper.getDefineParameter(PARAM_KEY_CLIENT_AUTH_ENABLED);
        // Only the text "true", ignoring case and surrounding spaces, turns the switch on. "TRUE "
        // counts, but "1" or "yes" do not.
        return value != null && "true".equalsIgnoreCase(String.valueOf(value).trim());
    }

    public static String getClientId() {
        Object value = ParamSettingsInfoHelper.getDefineParameter(PARAM_KEY_CLIENT_ID);
        // A value counts as configured only when its string form is neither empty nor the literal
        // "null". The same check recurs in every getter below.
        if (value != null && !"null".equals(String.valueOf(value)) && !String.valueOf(value).isEmpty()) {
            return String.valueOf(value);
        }
        // With the switch on, a missing id is a hard error. With it off, the method only warns and
        // returns null, which getValidScToken and removeCachedScToken treat as having no token to
        // use.
        if (isClientAuthEnabled()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString(String.format("SC 客户端认证开关已开启，但 client_id 未配置，参数 key：%s。", PARAM_KEY_CLIENT_ID), "SmartContractAuthHelper_0", "conc-conbs", new Object[0])));
        }
        logger.warn(LOG_TAG + "SC client_id 未配置，参数 key：{}", PARAM_KEY_CLIENT_ID);
        return null;
    }

    private static String getClientSecret() {
        Object value = ParamSettingsInfoHelper.getDefineParameter(PARAM_KEY_CLIENT_SECRET);
        if (value != null && !"null".equals(String.valueOf(value)) && !String.valueOf(value).isEmpty()) {
            return String.valueOf(value);
        }
        // Same rule as the client id, so with the switch off requestAndCacheScToken can go on and
        // send a null clientSecret.
        if (isClientAuthEnabled()) {
            throw new KDBizException(String.format(
                ResManager.loadKDString(String.format("SC 客户端认证开关已开启，但 client_secret 未配置，参数 key：%s。", PARAM_KEY_CLIENT_SECRET), "SmartContractAuthHelper_1", "conc-conbs", new Object[0])));
        }
        logger.warn(LOG_TAG + "SC client_secret 未配置，参数 key：{}", PARAM_KEY_CLIENT_SECRET);
        return null;
    }

    /**
     * 获取文件上传签名所需的密钥。
     * <p>
     * 参数 key：sc_upload_sign_secret
     * <p>
     * 该参数属于必需配置，缺失时直接抛出业务异常。
     */
    public static String getUploadSignSecret() {
        String str = "sc_upload_sign_secret";

        Object value;
        value = ParamSettingsInfoHelper.getDefineParameter(str);
        // Unlike the client id and secret, this ignores the auth switch, so any missing value
        // throws.
        if (value != null && !"null".equals(String.valueOf(value)) && !String.valueOf(value).isEmpty()) {
            return String.valueOf(value);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("文件上传签名密钥未配置，参数 key：%s。", "SmartContractAuthHelper_2", "conc-conbs", new Object[0]), str));
        }
    }

    /**
     * 获取 API Token 认证所需的共享密钥。
     * <p>
     * 参数 key：sc_api_token_secret
     * <p>
     * 该参数属于必需配置，缺失时直接抛出业务异常。
     */
    public static String getApiTokenSecret() {
        String str = PARAM_KEY_API_TOKEN_SECRET;

        Object value;
        value = ParamSettingsInfoHelper.getDefineParameter(str);
        if (value != null && !"null".equals(String.valueOf(value)) && !String.valueOf(value).isEmpty()) {
            return String.valueOf(value);
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("API Token 共享密钥未配置，参数 key：%s。", "SmartContractAuthHelper_3", "conc-conbs", new Object[0]), str));
        }
    }

    // ============ sc_token 缓存与获取 ============

    /**
     * 获取当前用户的 sc_token（优先从缓存读取，缓存未命中则申请新的）。
     * <p>
     * 此方法是获取 sc_token 的统一入口。调用流程：
     * <ol>
     *   <li>从缓存读取 sc_token，检查 tokenExpireTime 是否未过期（含 5 分钟缓冲）</li>
     *   <li>若缓存命中且有效，直接返回 sc_token</li>
     *   <li>若缓存未命中或已过期，调用申请接口获取新的 sc_token</li>
     *   <li>将新 sc_token 存入缓存</li>
     *   <li>返回新的 sc_token</li>
     * </ol>
     *
     * @return 有效的 sc_token，获取失败返回 null
     */
    public static String getValidScToken() {
        // This can throw when the switch is on and the id is missing; null comes back only when
        // the switch is off.
        String clientId = getClientId();
        if (clientId == null) {
            logger.error(LOG_TAG + "SC client_id 未配置，无法获取 sc_token");
            return null;
        }
        long userId = RequestContext.get().getCurrUserId();
        // The key is per user and per client. For example, user 1001 with client "abc" gives
        // "sc_token:1001:abc", so changing the client id makes the next call request a fresh
        // token.
        String cacheKey = buildScTokenCacheKey(userId, clientId);

        // Step 1: 尝试从缓存获取
        try {
            // The value is read back as a raw Map, and its entries are expected to be the strings
            // written by requestAndCacheScToken.
            @SuppressWarnings("unchecked")
            Map<String, String> cached = MsconAppCacheHelper.get(cacheKey, Map.class);
            if (cached != null && isTokenValid(cached)) {
                logger.info(LOG_TAG + "SC Token 缓存命中且有效，userId={}, clientId={}", userId, clientId);
                return cached.get("accessToken");
            }
        } catch (Exception e) {
            // Cache read failures are swallowed and fall through to a fresh request, so a broken
            // cache costs a network call rather than an error.
            logger.warn(LOG_TAG + "SC Token 缓存读取失败，userId={}, clientId={}", userId, clientId, e);
        }

        // Step 2: 缓存未命中或已过期，申请新的 sc_token
        return requestAndCacheScToken(userId, clientId);
    }

    /**
     * 调用平台接口申请 sc_token 并存入缓存。
     * <p>
     * 申请流程：
     * <ol>
     *   <li>通过 IgaAuthHelper 获取 auth_token</li>
     *   <li>构建请求头 Cookie: auth_token=xxx</li>
     *   <li>构建请求体 {clientId, clientSecret}，clientSecret 从参数设置获取</li>
     *   <li>调用 POST /api/sc/auth/token</li>
     *   <li>解析响应，提取 scToken、expiresIn</li>
     *   <li>将 sc_token 存入缓存，key 格式：sc_token:{userId}:{clientId}</li>
     * </ol>
     *
     * @param userId   当前用户 ID
     * @param clientId 当前客户端 ID
     * @return 申请到的 sc_token，申请失败返回 null
     */
    private static String requestAndCacheScToken(long userId, String clientId) {
        // Step 1: 获取 auth_token
        String authToken = IgaAuthHelper.getValidAccessToken();
        // Without an auth_token no request is attempted, and null reaches the caller of
        // getValidScToken.
        if (authToken == null) {
            logger.error(LOG_TAG + "获取 auth_token 失败，无法申请 sc_token");
            return null;
        }

        // Step 2: 获取 clientSecret
        String clientSecret = getClientSecret();

        // Step 3: 构建请求并调用
        String url = IgaAuthHelper.getSmartContractApiBaseUrl() + SC_AUTH_TOKEN_PATH;

        Map<String, String> requestBody = new HashMap<>(4);
        requestBody.put("clientId", clientId);
        requestBody.put("clientSecret", clientSecret);
        String jsonBody = JSON.toJSONString(requestBody);

        Map<String, String> headers = new HashMap<>(2);
        // The auth_token travels as a cookie, not in the JSON body.
        headers.put("Cookie", "auth_token=" + authToken);

        try {
            logger.info(LOG_TAG + "申请 SC Token，url={}, clientId={}", url, clientId);
            String responseBody = ApacheHttpClientUtils.postJson(url, jsonBody, headers, 10000, 10000);
            logger.info(LOG_TAG + "申请 SC Token，已收到响应");

            JSONObject resp = JSON.parseObject(responseBody);
            // getIntValue gives 0 when "code" is absent, so a response without a code is also
            // handled as an error.
            int code = resp.getIntValue("code");
            if (code != 200) {
                logger.error(LOG_TAG + "SC Token 签发接口返回错误，code={}，msg={}", code, resp.getString("msg"));
                return null;
            }

            JSONObject data = resp.getJSONObject("data");
            if (data == null) {
                logger.error(LOG_TAG + "SC Token 签发接口响应 data 为空");
                return null;
            }

            String scToken = data.getString("scToken");
            if (scToken == null || scToken.isEmpty()) {
                logger.error(LOG_TAG + "SC Token 签发接口返回 sc_token 为空");
                return null;
            }

            // 计算绝对过期时间戳（毫秒），用于判断过期
            int expiresIn = data.getIntValue("expiresIn");
            // A missing, zero or negative expiresIn falls back to 7200 seconds, and that lifetime
            // is used for both the stored expiry and the cache TTL.
            if (expiresIn <= 0) {
                expiresIn = CACHE_TTL_SECONDS;
            }
            // For example, with now = 1,000,000 ms and expiresIn = 3600, the stored expiry is
            // 4,600,000 ms. The long cast keeps a large expiresIn from overflowing int when
            // multiplied by 1000.
            long tokenExpireTimeMs = System.currentTimeMillis() + (long) expiresIn * 1000L;

            // Step 4: 构建缓存对象并存入缓存
            Map<String, String> tokenMap = new HashMap<>(2);
            tokenMap.put("accessToken", scToken);
            // The expiry is stored as a string because the cached map holds only strings, and
            // isTokenValid parses it back.
            tokenMap.put("tokenExpireTime", String.valueOf(tokenExpireTimeMs));

            String cacheKey = buildScTokenCacheKey(userId, clientId);
            // The cache TTL equals the token lifetime, so the entry drops out around expiry.
            // isTokenValid already stops using it 300 seconds earlier.
            MsconAppCacheHelper.put(cacheKey, tokenMap, expiresIn);

            logger.info(LOG_TAG + "SC Token 申请并缓存成功，userId={}, clientId={}, expiresIn={}s", userId, clientId, expiresIn);
            return scToken;
        } catch (Exception e) {
            // Any failure, including a network error or a null parse result from an empty body, is
            // logged here and ends as null rather than an exception.
            logger.error(LOG_TAG + "SC Token 申请异常，userId={}, clientId={}", userId, clientId, e);
        }
        return null;
    }

    /**
     * 构建 sc_token 的缓存 key
     * 格式：sc_token:{userId}:{clientId}
     */
    private static String buildScTokenCacheKey(long userId, String clientId) {
        return SC_TOKEN_CACHE_KEY_PREFIX + userId + ":" + clientId;
    }

    /**
     * 清除指定用户的 sc_token 缓存
     */
    public static void removeCachedScToken(long userId) {
        // Only the entry for the currently configured client id is removed. Entries stored under
        // earlier ids stay until their TTL runs out.
        String clientId = getClientId();
        if (clientId == null) {
            return;
        }
        String cacheKey = buildScTokenCacheKey(userId, clientId);
        MsconAppCacheHelper.remove(cacheKey);
        logger.info(LOG_TAG + "SC Token 缓存已清除，userId={}, clientId={}", userId, clientId);
    }

    /**
     * 清除当前用户的 sc_token 缓存
     */
    public static void removeCachedScToken() {
        // This needs a request context with a current user, the same source getValidScToken uses.
        long userId = RequestContext.get().getCurrUserId();
        removeCachedScToken(userId);
    }

    /**
     * 检查缓存的 sc_token 是否仍然有效
     * <p>
     * 判断逻辑：当前时间 + 缓冲时间 < tokenExpireTime
     * 即 sc_token 离过期还有 5 分钟以上，视为有效。
     */
    private static boolean isTokenValid(Map<String, String> tokenMap) {
        if (tokenMap == null) {
            return false;
        }
        String expireTimeStr = tokenMap.get("tokenExpireTime");
        // A map without an expiry is treated as expired, which forces a new request.
        if (expireTimeStr == null || expireTimeStr.isEmpty()) {
            return false;
        }
        try {
            long tokenExpireTimeMs = Long.parseLong(expireTimeStr);
            long bufferMs = (long) TOKEN_EXPIRE_BUFFER_SECONDS * 1000L;
            // For example, with an expiry of 10,000,000 ms, at now = 9,700,000 the sum 10,000,000
            // is not less than the expiry, so the token is invalid. At 9,699,999 it is still
            // valid.
            return System.currentTimeMillis() + bufferMs < tokenExpireTimeMs;
        } catch (NumberFormatException e) {
            // A malformed timestamp counts as invalid, so the caller refreshes instead of failing.
            logger.warn(LOG_TAG + "SC Token 过期时间解析失败：{}", expireTimeStr);
            return false;
        }
    }

}
