package kd.conc.conbs.business.helper.agent;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;

/**
 * SC 智能体附件配置辅助类
 *
 * <p>提供附件上传相关配置的统一获取入口。
 *
 * <p><b>使用示例</b>：
 * <pre>
 * // 方式1：直接获取最大容量(MB)
 * long maxMb = SCAttachmentHelper.getMaxAttachSizeMb();
 *
 * // 方式2：判断文件字节数是否超限
 * if (SCAttachmentHelper.exceedsMaxSize(actualBytes)) {
 *     throw new KDBizException("文件超过限制");
 * }
 * </pre>
 *
 * @see kd.conc.conbs.business.helper.ParamSettingsInfoHelper
 */
public class SCAttachmentHelper {

    private static final Log logger = LogFactory.getLog(SCAttachmentHelper.class);


    // ================================================================
    //  参数 Key 常量定义
    // ================================================================

    /**
     * 【配置项】附件上传最大容量（MB）
     *
     * <ul>
     *   <li>key：{@code sc_attach_max_size_mb}</li>
     *   <li>取值：整数，单位 MB(如 10、50、100)</li>
     *   <li>默认值(未配置时降级)：{@value DEFAULT_MAX_ATTACH_SIZE_MB}</li>
     *   <li>空值处理：未配置时降级为默认值，不抛异常</li>
     *   <li>非法值处理：无法解析为整数时降级为默认值 50MB 并记录 WARN 日志</li>
     * </ul>
     *
     * @see #getMaxAttachSizeMb() 获取最大容量
     * @see #exceedsMaxSize(long) 判断是否超限
     */
    public static final String PARAM_MAX_ATTACH_SIZE_MB = "sc_attach_max_size_mb";

    /**
     * 未配置 max_size_mb 时的默认值：50MB
     *
     * @see #PARAM_MAX_ATTACH_SIZE_MB
     */
    public static final long DEFAULT_MAX_ATTACH_SIZE_MB = 50L;

    /**
     * 私有构造函数 —— 禁止实例化
     *
     * <p>此类仅提供静态工具方法，不应创建实例。
     */
    private SCAttachmentHelper() {
        // 防止实例化
    }


    // ================================================================
    //  公开方法：获取附件上传最大容量 (MB)
    // ================================================================

    /**
     * 【配置项】获取附件上传最大容量（MB）
     *
     * <p><b>对应参数</b>：key={@value PARAM_MAX_ATTACH_SIZE_MB}
     *
     * <p><b>降级策略</b>：
     * <ul>
     *   <li>配置为 {@code null}：返回默认值 {@value #DEFAULT_MAX_ATTACH_SIZE_MB}MB</li>
     *   <li>配置无法解析为整数：返回默认值并记录 WARN 日志</li>
     * </ul>
     *
     * @return 附件上传最大容量（MB）
     */
    public static long getMaxAttachSizeMb() {
        // The parameter is read on every call and nothing is cached here, so each size check sees
        // the current setting.
        Object configVal = ParamSettingsInfoHelper.getDefineParameter(PARAM_MAX_ATTACH_SIZE_MB);
        if (configVal == null) {
            return DEFAULT_MAX_ATTACH_SIZE_MB;
        }
        try {
            // Long.parseLong rejects decimals and surrounding spaces, so "50.5" or " 50" falls
            // back to 50 MB. Zero and negative values are returned unchanged.
            return Long.parseLong(configVal.toString());
        } catch (NumberFormatException e) {
            // 非法配置降级为默认值 50MB
            logger.warn("SCAttachmentHelper: 配置 {} 值非法 [{}]，使用默认值 {}MB",
                    PARAM_MAX_ATTACH_SIZE_MB, configVal, DEFAULT_MAX_ATTACH_SIZE_MB);
            return DEFAULT_MAX_ATTACH_SIZE_MB;
        }
    }


    // ================================================================
    //  公开方法：判断文件字节数是否超过最大容量
    // ================================================================

    /**
     * 【配置项】判断文件字节数是否超过最大容量
     *
     * <p><b>对应参数</b>：同 {@link #getMaxAttachSizeMb()}
     *
     * @param fileSizeBytes 文件字节数（精确值）
     * @return true=超限 false=在限制内
     * @see #getMaxAttachSizeMb() 获取最大容量配置
     */
    public static boolean exceedsMaxSize(long fileSizeBytes) {
        // This multiplies in long because the limit is a long. For example, 50 MB gives 52,428,800
        // bytes, and a file of exactly that size is not over the limit. A limit of 0 rejects any
        // non-empty file.
        return fileSizeBytes > getMaxAttachSizeMb() * 1024 * 1024;
    }
}
