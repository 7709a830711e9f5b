package kd.conc.conbs.business.service.agent;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.service.agent.mock.SmartContractMockService;

/**
 * 合同智能体服务工厂
 *
 * <p>根据 Mock 开关选择服务实现：
 * <ul>
 *   <li>Mock 开启时，使用 {@link SmartContractMockService} 返回本地模拟数据</li>
 *   <li>其他情况使用 {@link SmartContractApiService} 调用真实平台接口</li>
 * </ul>
 *
 */
public class SmartContractApiFactory {

    private static final Log logger = LogFactory.getLog(SmartContractApiFactory.class);

    /** 系统参数 key：是否启用 Mock */
    private static final String PARAM_KEY_MOCK_ENABLED = "smart_contract_mock_enabled";

    /** 真实服务实现 */
    private static final SmartContractApi REAL_SERVICE = SmartContractApiService.INSTANCE;

    /** Mock 服务实现 */
    private static final SmartContractApi MOCK_SERVICE = SmartContractMockService.INSTANCE;

    /**
     * 获取合同智能体服务
     *
     * <p>Mock 开启时返回 Mock 服务，否则返回真实服务。
     *
     * @return 合同智能体服务实现（真实或 Mock）
     */
    public static SmartContractApi getService() {
        // The switch is read on every call, not cached, so each page query during polling asks
        // again which implementation to use.
        if (isMockEnabled()) {
            logger.info("合同智能体 Mock 模式已开启，使用 SmartContractMockService");
            return MOCK_SERVICE;
        }
        // Both implementations are single shared instances used by all sync threads at once.
        return REAL_SERVICE;
    }

    /**
     * 判断是否启用 Mock 模式
     *
     * <p>当前固定关闭，始终使用真实服务。
     *
     * @return true-启用 Mock，false-使用真实服务
     */
    private static boolean isMockEnabled() {
        return false;
    }
}
