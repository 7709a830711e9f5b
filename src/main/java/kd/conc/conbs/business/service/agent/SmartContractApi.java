package kd.conc.conbs.business.service.agent;

import com.alibaba.fastjson.JSONObject;

import kd.conc.conbs.common.pojo.agent.FileUploadParam;
import kd.conc.conbs.common.pojo.agent.ReviewRecordPageParam;
import kd.conc.conbs.common.pojo.agent.ReviewResultParam;
import kd.conc.conbs.common.pojo.agent.ReviewStartParam;
import kd.conc.conbs.common.pojo.agent.SchemaPageParam;

/**
 * 合同智能体接口
 *
 */
public interface SmartContractApi {
	/**
	 * 查询方案列表
	 *
	 * @param param 分页查询条件
	 * @return 方案列表（分页）
	 */
	JSONObject queryReviewSchema(SchemaPageParam param);

	/**
	 * 触发审查
	 *
	 * @param param 审查启动参数
	 * @return 审查结果
	 */
	JSONObject triggerReview(ReviewStartParam param);

	/**
	 * 上传文件
	 *
	 * @param param 文件上传参数
	 * @return 文件上传结果
	 */
	JSONObject uploadFile(FileUploadParam param);

	/**
	 * 查询审查记录（分页）
	 *
	 * @param param 分页查询条件
	 * @return 审查记录列表（分页）
	 */
	JSONObject queryReviewRecordPage(ReviewRecordPageParam param);

	/**
	 * 查询审查结果
	 *
	 * @param param 审查结果查询参数
	 * @return 审查结果详情
	 */
	JSONObject queryReviewResult(ReviewResultParam param);
}
