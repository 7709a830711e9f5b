/*
 * Implements SmartContractApi without network access. Each method writes one WARN line tagged
 * [MOCK] with a few fields from its parameter, then parses the matching fixed body from
 * SmartContractMockData into a JSONObject. No mutable state is kept, so calls may come in any
 * order.
 */
package kd.conc.conbs.business.service.agent.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.service.agent.SmartContractApi;
import kd.conc.conbs.common.pojo.agent.FileUploadParam;
import kd.conc.conbs.common.pojo.agent.ReviewRecordPageParam;
import kd.conc.conbs.common.pojo.agent.ReviewResultParam;
import kd.conc.conbs.common.pojo.agent.ReviewStartParam;
import kd.conc.conbs.common.pojo.agent.SchemaPageParam;

/**
 * 智能合约审查平台 Mock 实现。
 *
 * <p>
 * 不进行任何网络调用，直接返回预设的模拟数据。
 * 调用时会输出 WARN 日志提示当前处于 mock 模式。
 * </p>
 *
 * @see SmartContractMockData
 */
public class SmartContractMockService implements SmartContractApi {

    private static final Log logger = LogFactory.getLog(SmartContractMockService.class);

    /**
     * This is the shared instance. The class has no instance fields, so one object can serve every
     * caller.
     */
    public static final SmartContractMockService INSTANCE = new SmartContractMockService();

    @Override
    public JSONObject queryReviewSchema(SchemaPageParam param) {
        // The parameter is dereferenced for logging, so a null param ends in a
        // NullPointerException before any data is returned. The same holds in every method here.
        logger.warn("[MOCK] 审查方案查询接口（/schema/page）返回 mock 数据，pageNo={}, pageSize={}",
                param.getPageNo(), param.getPageSize());
        // Parsing on each call yields a new JSONObject, so a caller can modify the result without
        // affecting later calls.
        return JSON.parseObject(SmartContractMockData.schemaPageResponse());
    }

    @Override
    public JSONObject triggerReview(ReviewStartParam param) {
        logger.warn("[MOCK] 发起审查接口（/review-record/start）返回 mock 数据，schemaId={}, fileId={}, bizBillId={}",
                param.getSchemaId(), param.getFileId(), param.getBizBillId());
        return JSON.parseObject(SmartContractMockData.reviewStartResponse());
    }

    @Override
    public JSONObject uploadFile(FileUploadParam param) {
        // The fallback applies only to the log. The returned body never reflects the uploaded
        // name.
        String fileName = param.getFileName() != null ? param.getFileName() : "unknown";
        logger.warn("[MOCK] 文件上传接口（/upload）返回 mock 数据，fileName={}",
                fileName);
        return JSON.parseObject(SmartContractMockData.fileUploadResponse());
    }

    @Override
    public JSONObject queryReviewRecordPage(ReviewRecordPageParam param) {
        logger.warn("[MOCK] 审查记录分页接口（/review-record/page）返回 mock 数据，pageNo={}, bizBillId={}",
                param.getPageNo(), param.getBizBillId());
        return JSON.parseObject(SmartContractMockData.reviewRecordPageResponse());
    }

    @Override
    public JSONObject queryReviewResult(ReviewResultParam param) {
        logger.warn("[MOCK] 审查结果查询接口（/review-record/result）返回 mock 数据，reviewRecordId={}",
                param.getReviewRecordId());
        return JSON.parseObject(SmartContractMockData.reviewResultResponse());
    }
}
