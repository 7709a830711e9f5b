/*
 * Calls the contract review service over HTTP to page review schemas, start a review, upload a
 * contract file, page review records and fetch a review result. Each public method logs its input
 * and turns its param object into a query map, a JSON body or a signed multipart form. That
 * payload goes to executeGet, executePost or executeMultipartUpload, which join the base URL and
 * build Cookie and Authorization headers from the two token helpers. A matching retry loop sends
 * the request, retries once after a network-type failure and once after a business 401 with
 * refreshed tokens, and returns the parsed JSON or null.
 */
package kd.conc.conbs.business.service.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.agent.IgaAuthHelper;
import kd.conc.conbs.business.helper.agent.SmartContractAuthHelper;
import kd.conc.conbs.common.exception.ScUnauthorizedException;
import kd.conc.conbs.common.pojo.agent.FileUploadParam;
import kd.conc.conbs.common.pojo.agent.ReviewRecordPageParam;
import kd.conc.conbs.common.pojo.agent.ReviewResultParam;
import kd.conc.conbs.common.pojo.agent.ReviewStartParam;
import kd.conc.conbs.common.pojo.agent.SchemaPageParam;
import kd.conc.conbs.common.utils.ApacheHttpClientUtils;

/**
 * 合同智能体接口服务实现类。
 * <p>
 * 提供各类接口的实际调用实现。
 * <p>
 * 认证方式：
 * <ul>
 *   <li>使用 {@link IgaAuthHelper} 获取 auth_token，使用 {@link SmartContractAuthHelper} 获取 sc_token</li>
 *   <li>请求时通过 Cookie 头携带 auth_token（IGA 认证）和 sc_token（客户端二次认证，开关控制）</li>
 * </ul>
 * 容错机制：
 * <ul>
 *   <li>超时/网络异常：自动重试 1 次，等待间隔取自 RETRY_BACKOFF_MS</li>
 *   <li>HTTP 401 未授权：清除缓存 → 重新获取 token → 重试 1 次</li>
 *   <li>业务错误（非 200 code）：不重试，直接返回结果</li>
 * </ul>
 * 日志标识：所有日志统一使用 [合同智能体] 前缀。
 *
 */
public class SmartContractApiService implements SmartContractApi {

    private static final Log logger = LogFactory.getLog(SmartContractApiService.class);

    /** 日志前缀，统一标识合同智能体接口日志 */
    private static final String LOG_TAG = "[合同智能体] ";

    /** 单例实例 */
    public static final SmartContractApiService INSTANCE = new SmartContractApiService();

    // ==================== 接口路径常量 ====================

    /** 查询审查方案接口路径 */
    private static final String API_PATH_SCHEMA_PAGE = "/api/review/schema/page";
    /** 发起审查接口路径 */
    private static final String API_PATH_REVIEW_START = "/api/review/record/start";
    /** 文件上传接口路径 */
    private static final String API_PATH_FILE_UPLOAD = "/infra/file/upload";
    /** 查询审查记录列表接口路径 */
    private static final String API_PATH_REVIEW_RECORD_PAGE = "/api/review/record/page";
    /** 查询审查结果接口路径 */
    private static final String API_PATH_REVIEW_RESULT = "/api/review/record/result";

    // ==================== 超时配置 ====================

    /** 普通接口连接超时时间（毫秒） */
    private static final int CONNECT_TIMEOUT_STANDARD = 10000;
    /** 普通接口读取超时时间（毫秒） */
    private static final int SOCKET_TIMEOUT_STANDARD = 10000;
    /** 文件上传接口连接超时时间（毫秒） */
    private static final int CONNECT_TIMEOUT_UPLOAD = 10000;
    /** 文件上传接口读取超时时间（毫秒），文件传输需要更长时间 */
    private static final int SOCKET_TIMEOUT_UPLOAD = 60000;

    // ==================== 重试配置 ====================

    /** 最大重试次数（失败后最多重试1次） */
    private static final int MAX_RETRY_TIMES = 1;

    /** 重试等待间隔（毫秒），按重试序号取值 */
    private static final int[] RETRY_BACKOFF_MS = {1000, 2000, 4000};

    // ==================== 响应码常量 ====================

    /** 业务层成功状态码 */
    private static final int RESP_CODE_SUCCESS = 200;
    /** 业务层未授权状态码 */
    private static final int RESP_CODE_UNAUTHORIZED = 401;

    /** 401 最大重试次数（Token 刷新后重试） */
    private static final int MAX_UNAUTHORIZED_RETRY_TIMES = 1;

    // ==================== Cookie 键名常量 ====================

    /** auth_token Cookie 键名（IGA 平台认证） */
    private static final String COOKIE_KEY_AUTH_TOKEN = "auth_token";
    /** sc_token Cookie 键名（客户端二次认证） */
    private static final String COOKIE_KEY_SC_TOKEN = "sc_token";

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject queryReviewSchema(SchemaPageParam param) {
        // The param must be non-null, because every getter here dereferences it before any request
        // is built.
        logger.info(LOG_TAG + "查询审查方案，pageNo={}, pageSize={}, contractType={}, name={}",
                param.getPageNo(), param.getPageSize(), param.getContractType(), param.getName());

        // 构建查询参数
        Map<String, String> params = new HashMap<>();
        // Paging fields are always put. The optional filters below are added only when non-empty,
        // so an empty name sends no name key at all.
        params.put("pageNo", String.valueOf(param.getPageNo()));
        params.put("pageSize", String.valueOf(param.getPageSize()));
        putIfNotEmpty(params, "contractType", param.getContractType());
        putIfNotEmpty(params, "name", param.getName());

        // GET 请求（带容错重试机制）
        String apiPath = API_PATH_SCHEMA_PAGE;
        // executeGet appends this map as an encoded query string after "?".
        return executeGet(apiPath, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject triggerReview(ReviewStartParam param) {
        logger.info(LOG_TAG + "发起审查，schemaId={}, fileId={}, fileVersion={}, bizBillId={}, reviewStance={}",
                param.getSchemaId(), param.getFileId(), param.getFileVersion(),
                param.getBizBillId(), param.getReviewStance());

        // 构建 JSON 请求体 Map，ruleIds 为空时不传该字段
        Map<String, Object> body = new HashMap<>();
        // Keys are put even when their value is null; fastjson's default serialization leaves null
        // map entries out of the JSON. A null or empty ruleIds list is skipped by the guard below,
        // so it never appears as [] either.
        body.put("schemaId", param.getSchemaId());
        body.put("fileId", param.getFileId());
        body.put("fileVersion", param.getFileVersion());
        body.put("reviewStance", param.getReviewStance());
        if (param.getRuleIds() != null && !param.getRuleIds().isEmpty()) {
            body.put("ruleIds", param.getRuleIds());
        }
        body.put("bizBillId", param.getBizBillId());

        // POST JSON 请求（带容错重试机制）
        String jsonBody = JSON.toJSONString(body);
        String apiPath = API_PATH_REVIEW_START;
        // The serialized string is sent as the POST body and is resent unchanged if the call is
        // retried.
        return executePost(apiPath, jsonBody);
    }

    /**
     * {@inheritDoc}
     * <p>
     * 文件上传使用 multipart/form-data 格式发送请求，包含以下表单参数：
     * <ul>
     *   <li>timestamp：当前时间戳（毫秒）</li>
     *   <li>nonce：UUID 随机字符串（去横线）</li>
     *   <li>sign：HMAC-SHA256(timestamp + nonce, secret) 十六进制签名</li>
     *   <li>path：可选的自定义文件路径</li>
     *   <li>scene：可选的上传场景</li>
     *   <li>file：文件二进制内容</li>
     * </ul>
     */
    @Override
    public JSONObject uploadFile(FileUploadParam param) {
        String fileName = param.getFileName();
        // A missing name is rejected before any token lookup or network call. The result copies
        // the service's response shape with code -1, so callers that check code treat it like a
        // business error instead of getting null.
        if (fileName == null || fileName.isEmpty()) {
            logger.error(LOG_TAG + "上传文件名为空，无法调用合同智能体上传接口（需要文件扩展名识别格式）");
            JSONObject errorResult = new JSONObject();
            errorResult.put("code", -1);
            errorResult.put("msg", "文件名为空，无法上传");
            return errorResult;
        }

        // File size is logged as 0 when the byte array is null; the null array is still passed on
        // to the upload.
        logger.info(LOG_TAG + "上传合同文件，fileName={}, fileSize={}, path={}, scene={}",
                fileName, param.getFileBytes() != null ? param.getFileBytes().length : 0,
                param.getPath(), param.getScene());

        // 生成上传签名必需字段
        long timestamp = System.currentTimeMillis();
        // A UUID string has 36 characters including 4 hyphens, so the nonce is 32 hex characters.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The signature covers exactly this timestamp and nonce. A failure while signing,
        // including a null secret, is thrown as RuntimeException rather than returned as an error
        // result.
        String sign = buildUploadSign(SmartContractAuthHelper.getUploadSignSecret(), timestamp, nonce);

        // 构建 multipart 表单字段（签名 + 可选参数）
        Map<String, String> formFields = new HashMap<>();
        // These fields must carry the same timestamp and nonce that were signed. Retries reuse
        // this map, so a retried upload resends the original timestamp, nonce and sign.
        formFields.put("timestamp", String.valueOf(timestamp));
        formFields.put("nonce", nonce);
        formFields.put("sign", sign);
        putIfNotEmpty(formFields, "path", param.getPath());
        putIfNotEmpty(formFields, "scene", param.getScene());

        String apiPath = API_PATH_FILE_UPLOAD;
        // The binary goes under the form field name "file", next to the text fields above.
        return executeMultipartUpload(apiPath, formFields, param.getFileBytes(), fileName, "file");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject queryReviewRecordPage(ReviewRecordPageParam param) {
        logger.info(LOG_TAG + "查询审查记录，pageNo={}, pageSize={}, schemaId={}, bizBillId={}, "
                + "executeStatus={}, reviewResult={}",
                param.getPageNo(), param.getPageSize(), param.getSchemaId(),
                param.getBizBillId(), param.getExecuteStatus(), param.getReviewResult());

        // 构建查询参数
        Map<String, String> params = new HashMap<>();
        params.put("pageNo", String.valueOf(param.getPageNo()));
        params.put("pageSize", String.valueOf(param.getPageSize()));
        // schemaId is not a String, so it is null-checked and converted here instead of going
        // through putIfNotEmpty.
        if (param.getSchemaId() != null) {
            params.put("schemaId", String.valueOf(param.getSchemaId()));
        }
        putIfNotEmpty(params, "executeStatus", param.getExecuteStatus());
        putIfNotEmpty(params, "reviewResult", param.getReviewResult());
        putIfNotEmpty(params, "reviewStance", param.getReviewStance());

        // createTime 数组需要拆分
        if (param.getCreateTime() != null && param.getCreateTime().length > 0) {
            putIfNotEmpty(params, "createTime[0]", param.getCreateTime()[0]);
            if (param.getCreateTime().length > 1) {
                putIfNotEmpty(params, "createTime[1]", param.getCreateTime()[1]);
            }
        }

        putIfNotEmpty(params, "bizBillId", param.getBizBillId());

        // GET 请求（带容错重试机制）
        String apiPath = API_PATH_REVIEW_RECORD_PAGE;
        return executeGet(apiPath, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject queryReviewResult(ReviewResultParam param) {
        // Only the record id is sent. When it is null or empty, buildQueryString drops it and the
        // GET goes out with no query string.
        logger.info(LOG_TAG + "查询审查结果，reviewRecordId={}", param.getReviewRecordId());

        // 构建查询参数
        Map<String, String> params = new HashMap<>();
        params.put("reviewRecordId", param.getReviewRecordId());

        // GET 请求（带容错重试机制）
        String apiPath = API_PATH_REVIEW_RESULT;
        return executeGet(apiPath, params);
    }

    // ==================== 公共辅助方法 ====================

    /**
     * 仅当参数值非空时，将其放入 Map 中。
     *
     * @param params 目标参数映射
     * @param key    参数键名
     * @param value  参数值
     */
    private static void putIfNotEmpty(Map<String, String> params, String key, String value) {
        // Null and "" are treated alike: neither adds a key.
        if (value != null && !value.isEmpty()) {
            params.put(key, value);
        }
    }

    /**
     * 计算文件上传签名。
     * <p>
     * 签名规则：HMAC-SHA256(timestamp + nonce, secret)，结果以小写十六进制表示。
     *
     * @param secret    签名密钥
     * @param timestamp 时间戳（毫秒）
     * @param nonce     随机字符串
     * @return HMAC-SHA256 十六进制签名
     */
    private static String buildUploadSign(String secret, long timestamp, String nonce) {
        try {
            // The message is the decimal millisecond count followed directly by the nonce, with no
            // separator. A 13-digit timestamp and a 32-character nonce give a 45-character
            // message.
            String message = timestamp + nonce;
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            // The secret and the message are both turned into UTF-8 bytes, so the receiver must
            // sign the same UTF-8 text to match.
            mac.init(new javax.crypto.spec.SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA256"));
            byte[] rawHmac = mac.doFinal(message.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(rawHmac.length * 2);
            for (byte b : rawHmac) {
                // With a byte argument, %x formats negative values as unsigned, so -1 becomes "ff"
                // and 10 becomes "0a". The 32-byte SHA-256 MAC therefore yields 64 lowercase hex
                // characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any JCA or encoding failure is wrapped, so uploadFile fails by exception instead of
            // returning a code.
            throw new RuntimeException("文件上传签名计算失败", e);
        }
    }

    /**
     * 构建完整的接口 URL。
     *
     * @param apiPath 接口路径（以 / 开头）
     * @return 完整的请求 URL
     */
    private static String buildApiUrl(String apiPath) {
        // The path is appended as is, with no slash added or removed. Because apiPath starts with
        // "/", a base URL ending in "/" would produce a double slash.
        String apiBaseUrl = IgaAuthHelper.getSmartContractApiBaseUrl();
        return apiBaseUrl + apiPath;
    }

    /**
     * 构建携带 Cookie 的请求头。
     * <p>
     * Cookie 格式：
     * <ul>
     *   <li>认证开关开启：{@code Cookie: auth_token=xxx; sc_token=xxx}</li>
     *   <li>认证开关关闭：{@code Cookie: auth_token=xxx}</li>
     * </ul>
     * 其中 auth_token 为 IGA 访问令牌，sc_token 为客户端认证令牌。
     * <ul>
     *   <li>开启：两个键值对均不能为空，任一为空则直接抛异常</li>
     *   <li>关闭：仅 auth_token 不能为空</li>
     * </ul>
     *
     * @return 包含 Cookie 头和 Authorization 头的请求头映射
     * @throws KDBizException 当 auth_token 获取失败或认证开关开启但 sc_token 获取失败时抛出
     */
    private static Map<String, String> buildCookieHeader() {
        // A missing token fails the whole request with KDBizException before any HTTP call; the
        // retry loops never see it.
        String accessToken = IgaAuthHelper.getValidAccessToken();

        // ① auth_token 是必须项，始终必填
        if (accessToken == null || accessToken.isEmpty()) {
            logger.error(LOG_TAG + "IGA 访问令牌获取失败，无法构建鉴权请求头");
            throw new KDBizException(ResManager.loadKDString(
                    "合同智能体AuthToken获取失败。","SmartContractApiService_0",
                    "conc-conbs", new Object[0]));
        }

        // ② 根据开关决定是否校验 sc_token
        StringBuilder cookieBuilder = new StringBuilder();
        // The cookie always starts with auth_token. When client auth is on, sc_token is appended
        // after a "; " separator.
        cookieBuilder.append(COOKIE_KEY_AUTH_TOKEN).append("=").append(accessToken);

        // The switch is read on every call, so turning it on or off takes effect on the next
        // request without restarting.
        if (SmartContractAuthHelper.isClientAuthEnabled()) {
            // 开关开启：必须携带 sc_token，为空则抛异常
            String scToken = SmartContractAuthHelper.getValidScToken();
            if (scToken == null || scToken.isEmpty()) {
                logger.warn(LOG_TAG + "SC Token 获取失败，本次请求不携带 sc_token（客户端认证开关已开启）");
                throw new KDBizException(ResManager.loadKDString(
                        "合同智能体ScToken获取失败。","SmartContractApiService_1",
                        "conc-conbs", new Object[0]));
            }
            cookieBuilder.append("; ").append(COOKIE_KEY_SC_TOKEN).append("=").append(scToken);
        } else {
            // 开关关闭：跳过 sc_token
            logger.info(LOG_TAG + "客户端认证开关已关闭，不携带 sc_token");
        }

        Map<String, String> headers = new HashMap<>();
        // 日志中隐去令牌值
        logger.info(LOG_TAG + "构建鉴权请求头，cookie={}", cookieBuilder.toString().replaceAll("=[^;]*", "=***"));
        headers.put("Cookie", cookieBuilder.toString());
        // 同时在 Authorization 头中携带 Bearer token
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
    }

    /**
     * 构建 URL 查询参数字符串（URL 编码）。
     *
     * @param params 查询参数映射
     * @return 编码后的查询字符串，如 "pageNo=1&pageSize=10"
     */
    private static String buildQueryString(Map<String, String> params) {
        // An empty result tells executeGet not to add "?".
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        // Parameters follow HashMap iteration order, not the order they were put, so the order in
        // the URL is not fixed.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            // 跳过 null 值、空字符串值
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (!first) {
                sb.append("&");
            }
            try {
                // URLEncoder uses form encoding, so a space in a value becomes "+". For example,
                // name "a b" is sent as name=a+b.
                sb.append(URLEncoder.encode(entry.getKey(), "utf-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 编码不会抛出异常，此处仅兜底
                sb.append(entry.getKey()).append("=").append(value);
            }
            first = false;
        }
        return sb.toString();
    }

    // ==================== 公共执行方法 ====================

    /**
     * 执行 GET 请求。
     *
     * @param apiPath     接口路径
     * @param queryParams 查询参数
     * @return 接口响应结果，失败返回 null
     */
    private static JSONObject executeGet(String apiPath, Map<String, String> queryParams) {
        String url = buildApiUrl(apiPath);

        // 将查询参数追加到 URL
        String queryString = buildQueryString(queryParams);
        if (!queryString.isEmpty()) {
            url = url + "?" + queryString;
        }

        // The full URL, including decoded filter values, goes into the log; tokens do not, because
        // they travel in headers.
        logger.info(LOG_TAG + "接口 GET 请求，url={}", url);

        // 构建鉴权请求头
        Map<String, String> headers = buildCookieHeader();
        if (headers == null) {
            return null;
        }

        // 执行带重试的调用
        return executeGetWithRetry(url, headers);
    }

    /**
     * 执行 POST 请求（JSON 格式）。
     *
     * @param apiPath  接口路径
     * @param jsonBody JSON 请求体
     * @return 接口响应结果，失败返回 null
     */
    private static JSONObject executePost(String apiPath, String jsonBody) {
        String url = buildApiUrl(apiPath);

        // Only the body length is logged, not its content.
        logger.info(LOG_TAG + "接口 POST 请求，url={}，bodyLength={}", url,
                jsonBody != null ? jsonBody.length() : 0);

        // 构建鉴权请求头
        Map<String, String> headers = buildCookieHeader();
        if (headers == null) {
            return null;
        }

        // 执行带重试的调用
        return executePostWithRetry(url, jsonBody, headers);
    }

    /**
     * 执行 multipart/form-data 文件上传请求。
     *
     * @param apiPath       接口路径
     * @param formFields    文本表单字段（签名、timestamp、nonce、path、scene 等）
     * @param fileBytes     文件二进制内容
     * @param fileName      文件名
     * @param fileFieldName 文件表单字段名（"file"）
     * @return 接口响应结果，失败返回 null
     */
    private static JSONObject executeMultipartUpload(String apiPath, Map<String, String> formFields,
            byte[] fileBytes, String fileName, String fileFieldName) {
        String url = buildApiUrl(apiPath);

        // The same header build as GET runs here, so token failures stop the upload before its
        // bytes are sent.
        logger.info(LOG_TAG + "接口 UPLOAD 请求，url={}，fileName={}，fileSize={}",
                url, fileName, fileBytes != null ? fileBytes.length : 0);

        // 构建鉴权请求头
        Map<String, String> headers = buildCookieHeader();
        if (headers == null) {
            return null;
        }

        // 执行带重试的多部分上传调用
        return executeMultipartWithRetry(url, headers, formFields, fileBytes, fileName, fileFieldName);
    }

    // ==================== 带重试的执行方法 ====================

    /**
     * 执行 GET 请求（带 401 Token 刷新重试机制）。
     * <p>
     * 401 时刷新 Token 后重建 Cookie 重试。
     *
     * @param url     请求 URL
     * @param headers 鉴权请求头
     * @return 接口响应结果，失败返回 null
     */
    private static JSONObject executeGetWithRetry(String url, Map<String, String> headers) {
        // The 401 counter is kept apart from attempt, so network retries and token-refresh retries
        // each have their own budget of one.
        int unauthorizedRetryCount = 0;

        // With MAX_RETRY_TIMES at 1, attempt takes the values 0 and 1, which allows at most two
        // network tries.
        for (int attempt = 0; attempt <= MAX_RETRY_TIMES; attempt++) {
            try {
                String responseBody = ApacheHttpClientUtils.get(url, headers,
                        CONNECT_TIMEOUT_STANDARD, SOCKET_TIMEOUT_STANDARD);
                // A business 401 comes back as ScUnauthorizedException. It is thrown without a
                // throws clause, so its catch must stay ahead of the general Exception catch or
                // that catch would take it.
                return parseAndValidateResponse(responseBody, attempt);
            } catch (ScUnauthorizedException e) {
                // 401 未授权：清除 token 缓存 → 重新获取 → 重建 Cookie → 重试
                if (unauthorizedRetryCount >= MAX_UNAUTHORIZED_RETRY_TIMES) {
                    // On a second 401 in one call, the parsed 401 body is returned, so callers see
                    // code 401 instead of null.
                    logger.error(LOG_TAG + "401 重试后仍未授权，放弃重试");
                    return JSON.parseObject(e.getResponseBody());
                }
                // The refresh clears the cached tokens and fetches them again. If that fails, the
                // original 401 body is returned.
                if (!refreshTokenOnUnauthorized()) {
                    logger.error(LOG_TAG + "401 重试：Token 刷新失败，不再重试");
                    return JSON.parseObject(e.getResponseBody());
                }
                // 使用刷新后的 Token 重建 Cookie 头
                headers = buildCookieHeader();
                if (headers == null) {
                    logger.error(LOG_TAG + "401 重试：重建 Cookie 头失败");
                    return JSON.parseObject(e.getResponseBody());
                }
                unauthorizedRetryCount++;
                // Trace: a 401 at attempt 0 leads to attempt-- giving -1, and the loop's ++ brings
                // it back to 0, so the refreshed request still has its network retry left. If
                // buildCookieHeader throws here, the exception leaves the method, because it is
                // raised inside a catch block.
                logger.info(LOG_TAG + "401 重试，Token 已刷新，开始重试（第 {} 次）", unauthorizedRetryCount);
                // 用 attempt-- 抵消 for 循环的自增，让本次 401 重试不消耗网络重试次数
                attempt--;
            } catch (Exception e) {
                // A true result means the backoff sleep is done and the loop tries again. A body
                // that fails to parse as JSON throws a runtime exception, which is not retryable,
                // so the method returns null at once.
                if (!handleRetryException(e, attempt, "GET", url)) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 执行 POST 请求（带 401 Token 刷新重试机制）。
     *
     * @param url      请求 URL
     * @param jsonBody JSON 请求体
     * @param headers  鉴权请求头
     * @return 接口响应结果，失败返回 null
     */
    private static JSONObject executePostWithRetry(String url, String jsonBody,
            Map<String, String> headers) {
        int unauthorizedRetryCount = 0;

        // This is the same loop as executeGetWithRetry, with the JSON body resent unchanged on
        // each try.
        for (int attempt = 0; attempt <= MAX_RETRY_TIMES; attempt++) {
            try {
                String responseBody = ApacheHttpClientUtils.postJson(url, jsonBody, headers,
                        CONNECT_TIMEOUT_STANDARD, SOCKET_TIMEOUT_STANDARD);
                // The attempt number only decides whether success is logged as coming after a
                // network retry.
                return parseAndValidateResponse(responseBody, attempt);
            } catch (ScUnauthorizedException e) {
                // 401 未授权：清除 token 缓存 → 重新获取 → 重建 Cookie → 重试
                if (unauthorizedRetryCount >= MAX_UNAUTHORIZED_RETRY_TIMES) {
                    logger.error(LOG_TAG + "401 重试后仍未授权，放弃重试");
                    // The 401 path mirrors the GET loop step for step, so a change to one loop
                    // needs the same change in the other two.
                    return JSON.parseObject(e.getResponseBody());
                }
                if (!refreshTokenOnUnauthorized()) {
                    logger.error(LOG_TAG + "401 重试：Token 刷新失败，不再重试");
                    return JSON.parseObject(e.getResponseBody());
                }
                // 使用刷新后的 Token 重建 Cookie 头
                headers = buildCookieHeader();
                if (headers == null) {
                    logger.error(LOG_TAG + "401 重试：重建 Cookie 头失败");
                    return JSON.parseObject(e.getResponseBody());
                }
                unauthorizedRetryCount++;
                logger.info(LOG_TAG + "401 重试，Token 已刷新，开始重试（第 {} 次）", unauthorizedRetryCount);
                // 用 attempt-- 抵消 for 循环的自增，让本次 401 重试不消耗网络重试次数
                attempt--;
            } catch (Exception e) {
                // "POST" only labels the log lines written by handleRetryException.
                if (!handleRetryException(e, attempt, "POST", url)) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 执行 multipart/form-data 文件上传请求（带 401 Token 刷新重试机制）。
     *
     * @param url           请求 URL
     * @param headers       鉴权请求头
     * @param formFields    文本表单字段
     * @param fileBytes     文件二进制内容
     * @param fileName      文件名
     * @param fileFieldName 文件表单字段名
     * @return 接口响应结果，失败返回 null
     */
    private static JSONObject executeMultipartWithRetry(String url, Map<String, String> headers,
            Map<String, String> formFields, byte[] fileBytes, String fileName, String fileFieldName) {
        int unauthorizedRetryCount = 0;

        // The loop follows the GET version, but the whole byte array and the same signed form
        // fields are resent on each try.
        for (int attempt = 0; attempt <= MAX_RETRY_TIMES; attempt++) {
            try {
                // Uploads keep the 10 s connect timeout but allow 60 s for reads, so one upload
                // call can block for about two read timeouts plus a 1 s backoff.
                String responseBody = ApacheHttpClientUtils.postMultipart(url, headers, formFields,
                        fileBytes, fileName, fileFieldName,
                        CONNECT_TIMEOUT_UPLOAD, SOCKET_TIMEOUT_UPLOAD);
                return parseAndValidateResponse(responseBody, attempt);
            } catch (ScUnauthorizedException e) {
                // 401 未授权：清除 token 缓存 → 重新获取 → 重建 Cookie → 重试
                if (unauthorizedRetryCount >= MAX_UNAUTHORIZED_RETRY_TIMES) {
                    logger.error(LOG_TAG + "401 重试后仍未授权，放弃重试");
                    return JSON.parseObject(e.getResponseBody());
                }
                if (!refreshTokenOnUnauthorized()) {
                    logger.error(LOG_TAG + "401 重试：Token 刷新失败，不再重试");
                    return JSON.parseObject(e.getResponseBody());
                }
                // 使用刷新后的 Token 重建 Cookie 头
                headers = buildCookieHeader();
                if (headers == null) {
                    logger.error(LOG_TAG + "401 重试：重建 Cookie 头失败");
                    return JSON.parseObject(e.getResponseBody());
                }
                unauthorizedRetryCount++;
                logger.info(LOG_TAG + "401 重试，Token 已刷新，开始重试（第 {} 次）", unauthorizedRetryCount);
                // 用 attempt-- 抵消 for 循环的自增，让本次 401 重试不消耗网络重试次数
                attempt--;
            } catch (Exception e) {
                // "UPLOAD" only labels the log lines written by handleRetryException.
                if (!handleRetryException(e, attempt, "UPLOAD", url)) {
                    return null;
                }
            }
        }
        return null;
    }

    // ==================== 响应解析与校验 ====================

    /**
     * 解析并校验接口响应。
     * <p>
     * 业务成功（code=200）直接返回结果；
     * 401 未授权抛出 {@link ScUnauthorizedException} 触发 Token 刷新重试；
     * 其他业务错误不重试，直接返回结果。
     *
     * @param responseBody 接口返回的 JSON 字符串
     * @param attempt      当前重试次数
     * @return 接口响应结果
     * @throws ScUnauthorizedException 当业务层返回 401 未授权时
     */
    private static JSONObject parseAndValidateResponse(String responseBody, int attempt) {
        // getIntValue yields 0 when "code" is absent, so such a response takes the business-error
        // branch and is returned as is.
        JSONObject jsonObject = JSON.parseObject(responseBody);
        int code = jsonObject.getIntValue("code");

        if (code == RESP_CODE_SUCCESS) {
            // Only the key names of data are logged, not their values.
            JSONObject data = jsonObject.getJSONObject("data");
            String dataSummary = data != null ? data.keySet().toString() : "null";
            // A 401 retry leaves attempt unchanged, so success after a token refresh is logged as
            // a first-try success. Only a network retry makes attempt greater than 0.
            if (attempt > 0) {
                logger.info(LOG_TAG + "接口调用成功（第 {} 次重试后成功），code={}，dataFields={}",
                        attempt, code, dataSummary);
            } else {
                logger.info(LOG_TAG + "接口调用成功，code={}，dataFields={}", code, dataSummary);
            }
            return jsonObject;
        } else if (code == RESP_CODE_UNAUTHORIZED) {
            // 业务层 401 未授权：抛出异常，由 executeXxxWithRetry 捕获并触发 Token 刷新重试
            throw new ScUnauthorizedException(
                    LOG_TAG + "接口返回 401 未授权", responseBody);
        } else {
            // 业务错误（非 200、非 401），不重试，直接返回结果让调用方处理
            logger.error(LOG_TAG + "接口返回业务错误，code={}，msg={}", code,
                    jsonObject.getString("msg"));
            // The caller gets the full error object and must check code itself.
            return jsonObject;
        }
    }

    /**
     * 处理重试异常。判断是否可重试，可重试则等待后返回 true，不可重试则返回 false。
     *
     * @param e       异常
     * @param attempt 当前重试次数
     * @param method  请求方法
     * @param url     请求 URL
     * @return 是否应继续重试（false 表示不再重试）
     */
    private static boolean handleRetryException(Exception e, int attempt, String method, String url) {
        // 仅对超时、网络异常进行重试，其他异常不重试
        if (!isRetryableException(e)) {
            // A non-retryable failure ends the loop at once, whatever the attempt number.
            logger.error(LOG_TAG + "接口调用失败（不可重试），method={}，url={}，错误：{}",
                    method, url, e.getMessage());
            return false;
        }

        // 未耗尽重试次数，执行重试
        if (attempt < MAX_RETRY_TIMES) {
            // The backoff is indexed by attempt and capped at the last entry: attempt 0 waits 1000
            // ms, and any attempt from 2 up would wait 4000 ms.
            int backoffMs = RETRY_BACKOFF_MS[Math.min(attempt, RETRY_BACKOFF_MS.length - 1)];
            logger.warn(LOG_TAG + "接口调用异常，第 {} 次重试（{}ms 后），method={}，url={}，错误：{}",
                    attempt + 1, backoffMs, method, url, e.getMessage());
            try {
                // The sleep blocks the calling thread for the whole backoff.
                Thread.sleep(backoffMs);
                return true;
            } catch (InterruptedException ie) {
                // The interrupt flag is restored so that code further up the stack can still see
                // the interruption after this method gives up.
                Thread.currentThread().interrupt();
                logger.error(LOG_TAG + "重试等待被中断", ie);
                return false;
            }
        } else {
            // At attempt 1 the budget is spent, and the loop's caller returns null.
            logger.error(LOG_TAG + "接口调用失败，已耗尽重试次数（{}次），method={}，url={}，错误：{}",
                    MAX_RETRY_TIMES, method, url, e.getMessage());
            return false;
        }
    }

    /**
     * 判断异常是否可重试。
     * <p>
     * 可重试的异常：超时、连接异常、网络异常（IOException 等）。
     * 不可重试的异常：业务逻辑错误（由 parseAndValidateResponse 处理）等。
     *
     * @param e 异常
     * @return true 表示可重试
     */
    private static boolean isRetryableException(Exception e) {
        // Only I/O-type failures qualify. Runtime errors such as JSON parse failures or
        // KDBizException are not retried.
        return e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.ConnectException
                || e instanceof java.io.IOException
                || e instanceof org.apache.http.NoHttpResponseException;
    }

    /**
     * 401 未授权时刷新 Token 缓存，重新获取 auth_token 和 sc_token。
     * <p>
     * 清除 auth_token 和 sc_token 的缓存，然后通过 {@link IgaAuthHelper#getValidAccessToken()} 和
     * {@link SmartContractAuthHelper#getValidScToken()} 重新获取有效令牌。
     *
     * @return true 表示 Token 刷新成功，false 表示刷新失败
     */
    private static boolean refreshTokenOnUnauthorized() {
        try {
            // Token caches are keyed by the current user's id, so the refresh clears only that
            // user's entries.
            long userId = RequestContext.get().getCurrUserId();
            logger.info(LOG_TAG + "401 Token 刷新开始，userId={}", userId);

            // 清除 auth_token 缓存
            IgaAuthHelper.removeCachedToken(userId);
            logger.info(LOG_TAG + "401 Token 刷新：auth_token 缓存已清除，userId={}", userId);

            // 清除 sc_token 缓存（若客户端认证开关开启）
            if (SmartContractAuthHelper.isClientAuthEnabled()) {
                // sc_token is cleared only while the switch is on, matching whether
                // buildCookieHeader will need it.
                SmartContractAuthHelper.removeCachedScToken(userId);
                logger.info(LOG_TAG + "401 Token 刷新：sc_token 缓存已清除，userId={}", userId);
            }

            // 重新获取 auth_token
            String accessToken = IgaAuthHelper.getValidAccessToken();
            // The fresh token is fetched here so a failure returns false and the 401 body, instead
            // of buildCookieHeader throwing later.
            if (accessToken == null || accessToken.isEmpty()) {
                logger.error(LOG_TAG + "401 Token 刷新：重新获取 auth_token 失败，userId={}", userId);
                return false;
            }
            logger.info(LOG_TAG + "401 Token 刷新：auth_token 重新获取成功，userId={}", userId);

            // 重新获取 sc_token（若客户端认证开关开启）
            if (SmartContractAuthHelper.isClientAuthEnabled()) {
                // This mirrors the check in buildCookieHeader, so a missing sc_token ends the
                // retry with the 401 body.
                String scToken = SmartContractAuthHelper.getValidScToken();
                if (scToken == null || scToken.isEmpty()) {
                    logger.error(LOG_TAG + "401 Token 刷新：重新获取 sc_token 失败，userId={}", userId);
                    return false;
                }
                logger.info(LOG_TAG + "401 Token 刷新：sc_token 重新获取成功，userId={}", userId);
            }

            logger.info(LOG_TAG + "401 Token 刷新完成，userId={}", userId);
            return true;
        } catch (Exception e) {
            // Any failure, including a missing request context, counts as a failed refresh, and
            // the retry loop returns the 401 body.
            logger.error(LOG_TAG + "401 Token 刷新异常", e);
            return false;
        }
    }

}
