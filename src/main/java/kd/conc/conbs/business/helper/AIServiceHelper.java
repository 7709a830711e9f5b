/*
 * Wraps the platform's AI microservices for contract review: OCR variable extraction, red-line
 * clause modification checks, contract-versus-template comparison (tda) tasks, structured
 * extraction (tie) tasks, and prompt-based LLM calls. Remote calls go through
 * DispatchServiceHelper.invokeBizService to the cvp OcrService or the gai GaiPromptService, and
 * the JSON responses are read as loose maps keyed by errorCode, data and status. clauseModifyCheck
 * and createModelContractComparison read the bill, resolve the main contract file and the model
 * contract, then call isRedTermModify or createTdaTask. Tasks are created first and their ids
 * polled later: createTdaTask with queryModelContractComparison, and createTieTask with
 * queryTieTaskResult. Most public methods answer with a map whose status is success, running or
 * error, plus msg on error; the only shared state is the logger.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.service.inspect.proxy.LLMRequestProxy;
import kd.conc.conbs.common.enums.RiskCheckStatus;
import kd.conc.conbs.common.pojo.extract.ComplexExtractParam;
import kd.conc.conbs.common.pojo.inspect.LLMRequest;

/**
 * ai服务helper
 */
public class AIServiceHelper {
	/**
	 * Shared by every method to log request parameters and raw service responses at info level;
	 * only extractVariablesSite checks isDebugEnabled first.
	 */
	private static Log logger = LogFactory.getLog(AIServiceHelper.class);

	/**
	 * 调用智能识别微服务-【提取识别事项以及表格】，提取必要信息
	 * 
	 * @param document
	 *            文档地址
	 * @return 识别结果数据，识别失败或无响应时为null
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> extractVariablesSite(String document) {
		if (logger.isDebugEnabled()) {
			logger.debug("智能插入-入参：" + document);
		}
		// The remote call runs inside a new transaction handle opened for this method; any
		// Throwable marks it for rollback and is rethrown, and try-with-resources closes the
		// handle on both paths. The other cvp service wrappers below follow the same pattern.
		try (TXHandle tx = TX.requiresNew("extractVariablesSite")) {
			try {
				List<Map<String, Object>> document_dataList = null;
				// The document address is sent as given; unlike the other file-based calls here,
				// no real-path conversion is applied first.
				String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "extractVariablesSite", new Object[] { document });
				logger.info("智能插入-响应：" + result);
				// An empty response, or an errorCode other than 0, leaves the result null; with
				// errorCode 0 the data list is returned exactly as parsed from JSON, so its maps
				// keep whatever keys the service sent.
				if (StringUtils.isNotEmpty(result)) {
					Map<String, Object> ocrResult = (Map<String, Object>) JSON.parseObject(result, Map.class);
					int errorcode = (int) ocrResult.get("errorCode");
					if (errorcode == 0) {
						// 识别结果数据转换
						document_dataList = (List<Map<String, Object>>) ocrResult.get("data");
					}
				}
				return document_dataList;
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 校验是否修改红线条款
	 *
	 * @param bill
	 *            单据对象
	 * @return map 校验结果
	 */
	public static Map<String, Object> clauseModifyCheck(DynamicObject bill) {
		// These defaults describe a passing check and are returned unchanged for a null bill, a
		// review task without a source, or when no file address or no red term is found.
		Map<String, Object> taskResult = new HashMap<String, Object>();
		taskResult.put("status", "success");
		taskResult.put("isModify", false);
		if (bill == null) {
			return taskResult;
		}

		String entity = bill.getDynamicObjectType().getName();
		List<Map<String, String>> redTerms = null;
		String url = null;
		// A review task is checked against its source contract: red terms come from the contract
		// it points to, while the file to check is the task's main contract obtained from
		// ReviewTaskHelper.
		if ("mscon_reviewtask".equals(entity)) {
			String srcEntity = bill.getString("reviewsourceentity");
			Long srcId = bill.getLong("reviewsourceid");
			// A missing source entity name, a null id or an id of 0 all mean there is no source
			// contract to load, so the default result is returned.
			if (!StringUtils.isNotEmpty(srcEntity) || srcId == null || srcId == 0) {
				return taskResult;
			}
			DynamicObject contract = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
			DynamicObject modelContract = contract.getDynamicObject("modelcontract");
			if (modelContract != null) {
                // 获取红线条款
                redTerms = AIServiceHelper.getRedTerms(contract);
            }

			// 获取待对比主合同地址
			url = ReviewTaskHelper.getMainContractUrl(bill);
		} else {
			// For any other bill the bill itself is the contract: its own model contract supplies
			// the red terms and its main attachment supplies the file address.
			DynamicObject modelContract = bill.getDynamicObject("modelcontract");
			if (modelContract != null) {
                // 获取红线条款
                redTerms = AIServiceHelper.getRedTerms(bill);
            }
			Map<String, Object> mainFile = AIServiceHelper.getMainFile(bill);
			if (mainFile != null) {
                url = (String) mainFile.get("url");
            }
		}

		// The service is only called when both a file address and at least one red term exist. Its
		// three-way answer maps as: true or false into isModify, null into status error with the
		// RedTermModifiedCheckFail message.
		if (StringUtils.isNotEmpty(url) && (redTerms != null && redTerms.size() > 0)) {
			Boolean isRedTermModify = AIServiceHelper.isRedTermModify(url, JSON.toJSONString(redTerms));
			if (isRedTermModify != null) {
                taskResult.put("isModify", isRedTermModify.booleanValue());
            } else {
				taskResult.put("status", "error");
				taskResult.put("msg",RiskCheckStatus.RedTermModifiedCheckFail.getMsg());
			}
		}

		return taskResult;
	}

	/**
	 * 创建合同与模板文本比对任务
	 * 
	 * @param bill
	 *            合同归档登记单\审查任务单据对象
	 * @return map 创建模型合同比对任务结果
	 */
	public static Map<String, Object> createModelContractComparison(DynamicObject bill) {
		Map<String, Object> taskResult = new HashMap<String, Object>();
		taskResult.put("status", "success");
		// 1.查找该业务对象差异分析方案
		String entityId = bill.getDataEntityType().getName();
		// The comparison plan is the cvp_tda_plan whose businessobject equals the bill's entity
		// name; only its number is loaded, and it is later passed to createTdaTask.
		DynamicObject tdaSchema = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", "number", new QFilter[] { new QFilter("businessobject", "=", entityId) });
		if (tdaSchema != null) {
			String mainFileUrl = null;
			String modelFileUrl = null;
			// As in clauseModifyCheck, a review task resolves its model contract through the
			// source contract and its main file through ReviewTaskHelper; a review task with no
			// source leaves both addresses null and ends in the file-not-found error.
			if ("mscon_reviewtask".equals(entityId)) {
				String srcEntity = bill.getString("reviewsourceentity");
				Long srcId = bill.getLong("reviewsourceid");
				if (StringUtils.isNotEmpty(srcEntity) && srcId != null && srcId != 0) {
					// 2.根据来源单据id，加载来源合同
					DynamicObject contract = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
					if (contract != null) {
						DynamicObject modelContract = contract.getDynamicObject("modelcontract");
						if (modelContract != null) {
	                        modelFileUrl = ModelContractHelper.getModelUrl((Long) modelContract.getPkValue());
	                    }
					}
					// 查找主合同文件
					mainFileUrl = ReviewTaskHelper.getMainContractUrl(bill);
				}
			} else {
				// 获取模型合同文件
				DynamicObject modelContract = bill.getDynamicObject("modelcontract");
				if (modelContract != null) {
					modelFileUrl = ModelContractHelper.getModelUrl((Long) modelContract.getPkValue());
				}
				// 查找主文件
				Map<String, Object> mainFile = AIServiceHelper.getMainFile(bill);
				if (mainFile != null) {
                    mainFileUrl = (String) mainFile.get("url");
                }
			}
			// The template file is the base and the main file is compared against it. The bill's
			// primary key goes to the service as a string, so a key of 123 is sent as "123".
			if (StringUtils.isNotEmpty(modelFileUrl) && StringUtils.isNotEmpty(mainFileUrl)) {
				Long taskId = AIServiceHelper.createTdaTask(modelFileUrl, mainFileUrl, tdaSchema.getString("number"), entityId, bill.getPkValue() + "");
				// A non-null id, including the 0 that createTdaTask returns for error code 30110,
				// counts as success and is stored as taskId for polling with
				// queryModelContractComparison.
				if (taskId != null) {// 有校验结果
                    taskResult.put("taskId", taskId);
                } else {
					taskResult.put("status", "error");
					taskResult.put("msg",RiskCheckStatus.CompareTaskCreateFail.getMsg());
				}
			} else {
				taskResult.put("status", "error");
				taskResult.put("msg", ResManager.loadKDString("文件不存在", "AIServiceHelper_0", "conc-conbs", new Object[0]));
			}
		} else {
			taskResult.put("status", "error");
			taskResult.put("msg", ResManager.loadKDString("未找到差异分析方案", "AIServiceHelper_1", "conc-conbs", new Object[0]));
		}
		return taskResult;
	}

	/**
	 * 查询合同与模板文本比对结果
	 * 
	 * @param taskId
	 *            任务id
	 * @return map 模型合同比对结果
	 */
	public static Map<String, Object> queryModelContractComparison(String taskId) {
		// Status is success when the task finished, running when it has not, and error only for an
		// empty task id; a task that ended in error on the service side still reports success,
		// just without modifyFlag or similarity.
		Map<String, Object> taskResult = new HashMap<String, Object>();
		taskResult.put("status", "success");
		if (StringUtils.isNotEmpty(taskId)) {
			Map<String, Object> tdaTaskResultMap = AIServiceHelper.queryTdaTaskResultMap(taskId);
			// parseTdaTaskResult always puts a Boolean isFinished, so this unboxing gets a value
			// even for an empty service response, which counts as not finished.
			boolean isFinished = (boolean) tdaTaskResultMap.get("isFinished");
			if (isFinished) {
				// 是否有修改
				String modifyFlag = (String) tdaTaskResultMap.get("modifyFlag");
				if (StringUtils.isNotEmpty(modifyFlag)) {
                    taskResult.put("modifyFlag", modifyFlag);
                }
				// 相似度
				Double similarity = (Double) tdaTaskResultMap.get("similarity");
				if (similarity != null) {
                    taskResult.put("similarity", similarity);
                }
			} else {
				taskResult.put("status", "running");
			}
		} else {
			taskResult.put("status", "error");
			taskResult.put("msg", RiskCheckStatus.CompareResultQueryFail.getMsg());
		}
		logger.info("查询文本比对结果：" + SerializationUtils.toJsonString(taskResult));
		return taskResult;
	}

	/**
	 * 获取原始合同文件
	 * 
	 * @param contract
	 *            合同归档登记单\审查任务单据对象
	 * @return map 单据主文件信息
	 */
	private static Map<String, Object> getMainFile(DynamicObject contract) {
		// 附件分录中标记为主文件的附件
		DynamicObjectCollection entryentity = contract.getDynamicObjectCollection("attentry");
		// Returns the first attachment with a non-null file object, scanning the entries flagged
		// ismain in entry order; null when no such attachment exists, which callers treat as no
		// main file.
		for (DynamicObject entry : entryentity) {
			boolean ismain = entry.getBoolean("ismain");
			if (ismain) {
				DynamicObjectCollection attachmentList = entry.getDynamicObjectCollection("attachment");
				if (attachmentList != null) {
					for (DynamicObject attach : attachmentList) {
						DynamicObject fbasedataid = attach.getDynamicObject("fbasedataid");
						if (fbasedataid != null) {
							// The map carries the file's url, name, uid and type; the callers in
							// this class read only url.
							Map<String, Object> attachInfo = new HashMap<String, Object>();
							String url = fbasedataid.getString("url");
							String name = fbasedataid.getString("name");
							String uid = fbasedataid.getString("uid");
							String type = fbasedataid.getString("type");
							attachInfo.put("url", url);
							attachInfo.put("name", name);
							attachInfo.put("uid", uid);
							attachInfo.put("type", type);
							return attachInfo;
						}

					}
				}
			}
		}
		return null;
	}

	/**
	 * 获取红线条款
	 * 
	 * @param bill
	 *            合同归档登记单\审查任务单据对象
	 * @return list 红线内容列表
	 */
	private static List<Map<String, String>> getRedTerms(DynamicObject bill) {
		List<Map<String, String>> redTermInfoList = new ArrayList<>();
        DynamicObject modelContract = bill.getDynamicObject("modelcontract");
        if (modelContract != null) {
            // 从数据库拿红线
            DynamicObject modelContractFromDb = BusinessDataServiceHelper.loadSingle(modelContract.getPkValue(), "mscon_modelcontract");
            // 红线信息分录
            DynamicObjectCollection redtermentity = modelContractFromDb.getDynamicObjectCollection("redtermentity");
            for (DynamicObject entry : redtermentity) {
                String bookmark = entry.getString("bookmark");
                String redterm = entry.getString("redterm");
                // 组装
                if (StringUtils.isNotEmpty(redterm)) {
                    Map<String, String> redTermInfo = new HashMap<>();
                    redTermInfo.put("bookmark", bookmark);
                    // The regex matches a carriage return and the replacement yields a line feed,
                    // so a CR LF line break in a clause becomes two line feeds.
                    redTermInfo.put("content", redterm.replaceAll("\\\r", "\\\n"));
                    redTermInfoList.add(redTermInfo);
                }
            }
        }
		return redTermInfoList;
	}

	/**
	 * 校验是否修改红线条款
	 * 
	 * @param url
	 *            原始合同地址
	 * @param redTermInfoListJson
	 *            红线信息
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public static Boolean isRedTermModify(String url, String redTermInfoListJson) {
		// Three-way result: null for an empty response, a missing or nonzero errorCode, or an
		// empty data map; true when data holds at least one term; false when data is present but
		// its terms are missing or empty.
		Boolean modifyFlag = null;
		// 获取realPath
		FileServiceExt fileService = FileServiceFactory.getAttachmentFileService().getFileServiceExt();
		// The stored attachment url is turned into a real path through the attachment file service
		// before sending, as createTdaTask and createTieTask also do.
		url = fileService.getRealPath(url);
		try (TXHandle tx = TX.requiresNew("isRedTermModify")) {
			try {
				logger.info("红线条款审查结果-入参：{" + url + "," + redTermInfoListJson + "}");
				// The red terms travel as a JSON array of maps with bookmark and content keys, as
				// built by getRedTerms when called from clauseModifyCheck.
				String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "getContractRedClauseAlter", new Object[] { url, redTermInfoListJson });
				logger.info("红线条款审查结果-响应：" + result);
				if (StringUtils.isNotEmpty(result)) {
					Map<String, Object> ocrResult = (Map<String, Object>) JSON.parseObject(result, Map.class);
					Integer errorcode = (Integer) ocrResult.get("errorCode");
					if (errorcode != null && errorcode == 0) {
						Map<String, Object> fieldInfos = (Map<String, Object>) ocrResult.get("data");
						if (!fieldInfos.isEmpty()) {
							List<Map<String, String>> terms = (List<Map<String, String>>) fieldInfos.get("terms");
							if (terms != null && terms.size() > 0) {
								modifyFlag = true;
							} else {
								modifyFlag = false;
							}
						}
					}
				}
				return modifyFlag;
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 提交文本比对任务
	 * 
	 * @param baseUrl
	 *            基础合同文件地址
	 * @param compareUrl
	 *            待对比合同文件地址
	 * @return 任务id
	 */
	@SuppressWarnings("unchecked")
	public static Long createTdaTask(String baseUrl, String compareUrl, String tdaPlanNumber, String entityNumber, String billId) {
		// Stays null for an empty response, a null parse result, a missing errorCode, an error
		// code other than 0 or 30110, or missing data; otherwise it takes the taskId from data.
		Long taskId = null;
		// 获取realPath
		FileServiceExt fileService = FileServiceFactory.getAttachmentFileService().getFileServiceExt();
		baseUrl = fileService.getRealPath(baseUrl);
		compareUrl = fileService.getRealPath(compareUrl);
		try (TXHandle tx = TX.requiresNew("createTdaTask")) {
			try {
				logger.info("创建文本比对任务-入参：{" + baseUrl + "," + compareUrl + "," + tdaPlanNumber + "," + billId + "}");
				String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "createTdaTask", new Object[] { baseUrl, compareUrl, tdaPlanNumber, billId });
				logger.info("创建文本比对任务-响应：" + result);
				if (StringUtils.isNotEmpty(result)) {
					Map<String, Object> tieResult = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
					if (tieResult != null) {
						Integer errorcode = (Integer) tieResult.get("errorCode");
						if (errorcode != null) {
							if (errorcode == 0) {
								Map<String, Object> data = (Map<String, Object>) tieResult.get("data");
								if (data != null) {
									taskId = (Long) data.get("taskId");
								}
							} else if (errorcode == 30110) {
								// Error code 30110 becomes id 0 rather than null, so
								// createModelContractComparison reports it as success instead of
								// CompareTaskCreateFail.
								taskId = 0L;
							}
						}

					}
				}
				return taskId;
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 查询文本比对任务结果
	 * 
	 * @param taskId
	 *            任务id
	 * @return map
	 */
	public static Map<String, Object> queryTdaTaskResultMap(String taskId) {
		try (TXHandle tx = TX.requiresNew("queryTdaTaskResultMap")) {
			try {
				String responseJson = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "queryTdaTaskResult", new Object[] { taskId });
				// All interpretation is left to parseTdaTaskResult; the task id is passed along
				// only for its log line.
				return parseTdaTaskResult(taskId, responseJson);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 解析文本比对结果
	 *
	 * @param responseJson
	 *            响应结果
	 * @return Map<String,Object>
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parseTdaTaskResult(String taskId, String responseJson) {
		Map<String, Object> taskResult = new HashMap<>();
		// These defaults mean not finished, with no flag or similarity; they survive unchanged for
		// an empty response or a null parse result, so such a response reads as still running.
		boolean isFinished = false;
		String modifyFlag = null;
		Double similarity = null;
		logger.info("查询AI文本比对结果成功：任务id：" + taskId + "," + "返回数据：" + responseJson);
		if (StringUtils.isNotEmpty(responseJson)) {
			Map<String, Object> tdaResult = (Map<String, Object>) SerializationUtils.fromJsonString(responseJson, Map.class);
			if (tdaResult != null) {
				int errorCode = (int) tdaResult.get("errorCode");
				// A nonzero errorCode, a null data map, or a data status of error all end polling
				// with isFinished true but no modifyFlag or similarity; any status other than
				// success or error leaves isFinished false.
				if (errorCode == 0) {
					Map<String, Object> data = (Map<String, Object>) tdaResult.get("data");
					if (data != null) {
						String status = (String) data.get("status");
						if ("success".equals(status)) {
							Map<String, Object> compareData = (Map<String, Object>) data.get("compareData");
							if (compareData != null) {
								Map<String, Object> diffSummary = (Map<String, Object>) compareData.get("diffSummary");
								if (diffSummary != null) {
									// 相似度
									Object similarityObj = diffSummary.get("similarity");
									// The similarity number may arrive as BigDecimal or Double
									// depending on how the JSON was parsed; both become a Double,
									// and any other type leaves it null.
									if (similarityObj instanceof BigDecimal) {
										similarity = ((BigDecimal) similarityObj).doubleValue();
									} else if (similarityObj instanceof Double) {
										similarity = (Double) similarityObj;
									}
								}

								// 是否有改动：存在差异明细则表示有改动
								List<Map<String, Object>> diffDetailList = (List<Map<String, Object>>) compareData.get("diffDetailsList");
								// Any detail with isEntityFlag 0 gives "3" and stops the scan;
								// otherwise any detail with 1 gives "2"; a missing or empty list
								// gives "0"; a non-empty list with neither value leaves null.
								// Flags [1, 0] set "2" then "3"; flags [1, 5] give "2".
								if (diffDetailList != null && !diffDetailList.isEmpty()) {
									for (Map<String, Object> diffDetail : diffDetailList) {
										Integer isEntityFlag = (Integer) diffDetail.get("isEntityFlag");
										// 如果有一条删除的，赋值为3，并跳出循环
										if (isEntityFlag != null) {
											if (isEntityFlag == 0) {
												modifyFlag = "3";
												break;
											} else if (isEntityFlag == 1) {
												// 有一条新增的，赋值为2,没有删除的
												modifyFlag = "2";
											}
										}
									}
								} else {
									modifyFlag = "0";
								}
							}
							// Reached for every success status, even when compareData is missing,
							// in which case the task counts as finished without results.
							isFinished = true;
						} else if ("error".equals(status)) {
							// 识别失败
							isFinished = true;
						}
					} else {
						isFinished = true;
					}

				} else {
					// 识别失败
					isFinished = true;
				}
			}
		}

		// 任务是否完成
		taskResult.put("isFinished", isFinished);
		// 是否需要修改
		taskResult.put("modifyFlag", modifyFlag);
		// 相似度
		taskResult.put("similarity", similarity);

		logger.info("文本比对结果：" + SerializationUtils.toJsonString(taskResult));
		return taskResult;
	}

	/**
	 * 提交提取任务
	 * 
	 * @param url
	 *            原始文件地址
	 * @param pageListStr
	 *            页码
	 * @param planNumber
	 *            识别方案编码
	 * @param businessObj
	 *            业务场景
	 * @param billId
	 *            任务单据id
	 * @return 任务id
	 */
	@SuppressWarnings("unchecked")
	public static Long createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId) {
		// Same flow as createTdaTask but with no special error code: only errorCode 0 with a data
		// map yields a task id, every other outcome returns null.
		Long taskId = null;
		// 获取realPath
		FileServiceExt fileService = FileServiceFactory.getAttachmentFileService().getFileServiceExt();
		url = fileService.getRealPath(url);
		try (TXHandle tx = TX.requiresNew("createTieTask")) {
			try {
				String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "createTieTask", new Object[] { url, pageListStr, planNumber, businessObj, billId });
				logger.info("创建提取任务：" + result);
				if (StringUtils.isNotEmpty(result)) {
					Map<String, Object> tieResult = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
					if (tieResult != null) {
						Integer errorcode = (Integer) tieResult.get("errorCode");
						if (errorcode != null && errorcode == 0) {
							Map<String, Object> data = (Map<String, Object>) tieResult.get("data");
							if (data != null) {
								taskId = (Long) data.get("taskId");
							}
						}
					}
				}
				return taskId;
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 查询提取任务结果
	 * 
	 * @param taskId
	 *            任务id
	 * @return map
	 */
	public static Map<String, Object> queryTieTaskResult(String taskId, Integer confidence_setting) {
		try (TXHandle tx = TX.requiresNew("queryTieTaskResult")) {
			try {
				String responseJson = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "queryTieTaskResult", new Object[] { taskId });
				// confidence_setting is never sent to the service; it only filters header values
				// while parsing.
				return parseTieTaskResult(confidence_setting, responseJson);
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 解析识别结果
	 *
	 * @param confidence_setting
	 *            识别置信度
	 * @param responseJson
	 *            响应结果
	 * @return Map<String,Object>
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> parseTieTaskResult(Integer confidence_setting, String responseJson) {
		Map<String, Object> tdaResultMap = new HashMap<>();
		// 识别头部数据
		tdaResultMap.put("status", "success");
		Map<String, List<Object>> tdaHeadFieldValueMap = new HashMap<>();
		List<Map<String, List<Object>>> tableFieldValueInfos = new ArrayList<>();
		logger.info("查询提取结果：" + responseJson);
		if (StringUtils.isNotEmpty(responseJson)) {
			Map<String, Object> tieResult = (Map<String, Object>) SerializationUtils.fromJsonString(responseJson, Map.class);
			if (tieResult != null) {
				Integer errorcode = (Integer) tieResult.get("errorCode");
				if (errorcode != null && errorcode == 0) {
					Map<String, Object> data = (Map<String, Object>) tieResult.get("data");
					if (data != null) {
						String status = (String) data.get("status");
						if ("success".equals(status)) {
							// 重置变量【解析头部数据】
							tdaHeadFieldValueMap = new HashMap<>();
							Map<String, Object> extractData = (Map<String, Object>) data.get("extractData");
							if (extractData != null) {
								// 解析头部数据
								Map<String, List<Map<String, Object>>> tieInfo = (Map<String, List<Map<String, Object>>>) extractData.get("tieInfo");
								if (tieInfo != null) {
									for (Map.Entry<String, List<Map<String, Object>>> entry : tieInfo.entrySet()) {
										String tdaField = entry.getKey();
										List<Map<String, Object>> values = entry.getValue();
										for (Map<String, Object> value : values) {
											String text = (String) value.get("text");
											if (StringUtils.isNotEmpty(text)) {
												// 判断识别置信区间是否满足配置要求，confidence 识别置信度
												// text 识别值
												BigDecimal confidence = (BigDecimal) value.get("confidence");
												// 需要对置信度进行处理，大于设置置信度的数据才带入模板字段
												if (confidence_setting != null) {
													// With a setting, confidence is scaled by 100 before
													// comparing: 0.85 becomes 85, kept for a setting of
													// 80 but dropped for 85 because the test is strictly
													// greater. Null or zero confidence is dropped;
													// without a setting every non-empty text is kept.
													if (confidence != null && confidence.compareTo(BigDecimal.ZERO) != 0) {
														if (confidence.multiply(BigDecimal.valueOf(100)).compareTo(BigDecimal.valueOf(confidence_setting)) > 0) {
															List<Object> headFieldValues = tdaHeadFieldValueMap.computeIfAbsent(tdaField, k -> new ArrayList<>());
															headFieldValues.add(text);
														}
													}
												} else {
													List<Object> headFieldValues = tdaHeadFieldValueMap.computeIfAbsent(tdaField, k -> new ArrayList<>());
													headFieldValues.add(text);
												}
											}
										}
									}
								}
								// 表格数据
								Map<String, List<Map<String, Map<String, Object>>>> tieTableInfo = (Map<String, List<Map<String, Map<String, Object>>>>) extractData.get("tieTableInfo");
								if (tieTableInfo != null) {
									Map<String, List<Object>> fieldValues;
									for (Map.Entry<String, List<Map<String, Map<String, Object>>>> tableInfo : tieTableInfo.entrySet()) {
										String key = tableInfo.getKey();
										fieldValues = new HashMap<>();
										List<String> tableTdaFields = new ArrayList<String>();
										List<Map<String, Map<String, Object>>> rows = tableInfo.getValue();
										for (Map<String, Map<String, Object>> row : rows) {
											Set<Map.Entry<String, Map<String, Object>>> fieldInfos = row.entrySet();
											for (Map.Entry<String, Map<String, Object>> fieldInfo : fieldInfos) {
												String tdaField = fieldInfo.getKey();
												if (!tableTdaFields.contains(tdaField)) {
                                                    tableTdaFields.add(tdaField);
                                                }
												List<Object> values = fieldValues.computeIfAbsent(tdaField, k -> new ArrayList<>());
												Map<String, Object> fieldMap = fieldInfo.getValue();
												Object value = fieldMap.get("text");
												// Percent signs are stripped only for
												// ratio_of_payment, so "30%" is returned as "30";
												// other fields keep the text object as received,
												// null included.
												if ("ratio_of_payment".equals(tdaField) && StringUtils.isNotEmpty((String) value)) {
													String valueStr = (String) value;
													value = valueStr.replaceAll("%", "");
												}
												values.add(value);
											}
										}
										// A table with no rows or only empty rows adds nothing,
										// and table keys are not kept, so the output list only
										// reflects the map's iteration order.
										if (fieldValues.size() > 0) {
                                            tableFieldValueInfos.add(fieldValues);
                                        }
									}
								}
							}
						} else if ("running".equalsIgnoreCase(status)) {
							tdaResultMap.put("status", "running");
						} else if ("error".equalsIgnoreCase(status)) {
							tdaResultMap.put("status", "error");
							tdaResultMap.put("msg", ResManager.loadKDString("提取失败", "AIServiceHelper_2", "conc-conbs", new Object[0]));
						}
					}
				}
			}
		}

		// These keys are added only when non-empty, so callers must treat their absence as no
		// extracted data.
		if (!tdaHeadFieldValueMap.isEmpty()) {
            tdaResultMap.put("tdaHeadResult", tdaHeadFieldValueMap);
        }
		if (!tableFieldValueInfos.isEmpty()) {
            tdaResultMap.put("tdaTableResult", tableFieldValueInfos);
        }
		return tdaResultMap;
	}

	/**
	 * gpt取值
	 * 
	 * @param promptNumber
	 *            提示词编码
	 * @param input
	 *            提示词入参
	 * @param varParams
	 *            提示词变量
	 * @return map
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> gpt(String promptNumber, String input, Map<String, String> varParams) {
		Map<String, Object> result = new HashMap<>();
		try {
			logger.info("GptRequest: :" + input);
			// 获取提示词id
			DynamicObject promptInfo = BusinessDataServiceHelper.loadSingle("gai_prompt", new QFilter[] { new QFilter("number", "=", promptNumber) });
			if (promptInfo != null) {
				Long prompId = (Long) promptInfo.getPkValue();
				// 1.通过编码查找的提示词模板id为空
				// 2.gpt微服务返回内容不存在或状态为失败
				Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall", new Object[] { prompId, input, varParams });
				logger.info("GptResponse:" + JSON.toJSONString(response));
				if (response == null || response.isEmpty()) {
					result.put("status", "error");
					result.put("msg", "Gpt微服务响应为空。");
					return result;
				} else {
					Boolean status = (Boolean) response.get("status");
					if (status == null || !status) {
						String msg = (String) response.get("errMsg");
						result.put("status", "error");
						result.put("msg", msg);
						return result;
					} else {
						Map<String, Object> data = (Map<String, Object>) response.get("data");
						// The llmValue is reduced by jsonModify to its outermost JSON text, which
						// may be null. If data is missing, the map comes back with no status key
						// at all.
						if (data != null) {
							String llmValue = (String) data.get("llmValue");
							logger.info("GptResponse-llmValue:" + llmValue);
							result.put("status", "success");
							result.put("llmValue", jsonModify(llmValue));
						}
					}
				}
			} else {
				result.put("status", "error");
				result.put("msg", "未查到可用的提示词。");
				logger.info("未查到可用的提示词。");
				return result;
			}
		} catch (Exception e) {
			result.put("status", "error");
			result.put("msg", "访问Gpt微服务出错。");
			logger.info("访问Gpt微服务出错。", e);
			return result;
		}
		return result;

	}

	/**
	 * gpt异步取值
	 * 
	 * @param promptNumber
	 *            提示词编码
	 * @param input
	 *            提示词入参
	 * @param varParams
	 *            提示词变量
	 * @param callBackInfo
	 *            回调信息
	 * @param isLimitRate
	 *            是否限流
	 * @return
	 */
	public static Map<String, Object> asyncCallGpt(String promptNumber, String input, Map<String, String> varParams, Map<String, String> callBackInfo, boolean isLimitRate) {
		// With rate limiting, the request is wrapped in LLMRequest and handed to
		// LLMRequestProxy.send, whose result is returned as-is; otherwise the four-argument
		// overload calls the service directly.
		if (isLimitRate) {
			LLMRequest llmRequest = new LLMRequest(promptNumber, input, varParams, callBackInfo);
			return LLMRequestProxy.send(llmRequest);
		} else {
			return asyncCallGpt(promptNumber, input, varParams, callBackInfo);
		}
	}

	/**
	 * gpt异步取值
	 * 
	 * @param promptNumber
	 *            提示词编码
	 * @param input
	 *            提示词入参
	 * @param varParams
	 *            提示词变量
	 * @param callBackInfo
	 *            回调信息
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> asyncCallGpt(String promptNumber, String input, Map<String, String> varParams, Map<String, String> callBackInfo) {
		Map<String, Object> asyncResponse = new HashMap<>();
		try {
			// 获取提示词id
			DynamicObject promptInfo = BusinessDataServiceHelper.loadSingle("gai_prompt", new QFilter[] { new QFilter("number", "=", promptNumber) });
			if (promptInfo != null) {
				Long prompId = (Long) promptInfo.getPkValue();
				Map<String, Object> logMap = new HashMap<>();
				logMap.put("promptNumber", promptNumber);

				// 入参为空或仅含换行、回车、制表符时，改用空白入参
				if (StringUtils.isNotEmpty(input)) {
					// newInput only serves the emptiness test; when it is not empty, the original
					// input is sent with its line breaks and tabs intact.
					String newInput = input.replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
					if (StringUtils.isEmpty(newInput)) {
                        input = "   ";
                    }
				} else {
                    input = "   ";
                }
				logMap.put("input", StringUtils.isNotEmpty(input) ? input : "   ");
				logMap.put("varParams", varParams);
				logger.info("GptRequest:" + JSON.toJSONString(logMap));

				// 1.通过编码查找的提示词模板id为空
				// 2.gpt微服务返回内容不存在或状态为失败
				Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "asyncCall", new Object[] { callBackInfo, false, prompId, input, varParams });
				logger.info("GptResponse:" + JSON.toJSONString(response));
				// Success returns the service's task_id as taskId; otherwise status is error with
				// the service's errMsg when its status is false or missing, or a localized message
				// for missing data, empty task_id, null response, unknown prompt or an exception.
				if (response != null) {
					Boolean status = (Boolean) response.get("status");
					logger.info("status:" + status);
					if (status == null || !status) {
						asyncResponse.put("status", "error");
						asyncResponse.put("msg", response.get("errMsg"));
					} else {
						Map<String, Object> data = (Map<String, Object>) response.get("data");
						logger.info("data:" + SerializationUtils.toJsonString(data));
						if (data != null) {
							String taskId = (String) data.get("task_id");
							logger.info("taskId:" + taskId);
							if (StringUtils.isNotEmpty(taskId)) {
								asyncResponse.put("status", "success");
								asyncResponse.put("taskId", taskId);
							} else {
								asyncResponse.put("status", "error");
								asyncResponse.put("msg", ResManager.loadKDString("大模型响应taskId为空", "AIServiceHelper_3", "conc-conbs", new Object[0]));
							}
						} else {
							asyncResponse.put("status", "error");
							asyncResponse.put("msg", ResManager.loadKDString("大模型响应data为空", "AIServiceHelper_4", "conc-conbs", new Object[0]));
						}
					}
				} else {
					asyncResponse.put("status", "error");
					asyncResponse.put("msg", ResManager.loadKDString("大模型响应为空", "AIServiceHelper_5", "conc-conbs", new Object[0]));
				}
			} else {
				asyncResponse.put("status", "error");
				asyncResponse.put("msg", ResManager.loadKDString("未查到可用的提示词", "AIServiceHelper_6", "conc-conbs", new Object[0]));
				logger.info("未查到可用的提示词");
			}
		} catch (Exception e) {
			logger.info("访问Gpt微服务出错", e);
			asyncResponse.put("status", "error");
			asyncResponse.put("msg", ResManager.loadKDString("访问Gpt微服务出错", "AIServiceHelper_7", "conc-conbs", new Object[0]));
		}
		return asyncResponse;
	}

	/**
	 * Json截取
	 * 
	 * @param origin
	 *            原始字符串
	 * @return 截取结果
	 * @throws JSONException
	 */
	public static String jsonModify(String origin) throws JSONException {
		// Null or blank text, text without an opening bracket or brace, text without a closing
		// one, or a last closer before the first opener all return null.
		if (origin == null || origin.trim().equals("")) {
            return null;
        }
		int start0 = origin.indexOf('[');
		int start1 = origin.indexOf('{');
		// 取最先出现的起始符，未出现的不参与比较
		int start = (start0 != -1 && (start1 == -1 || start0 < start1)) ? start0 : start1;
		int end0 = origin.lastIndexOf(']');
		int end1 = origin.lastIndexOf('}');
		int end = end0 > end1 ? end0 : end1;
		if (start == -1 || end == -1 || end < start) {
			return null;
		}
		String substring = origin.substring(start, end + 1);
		logger.info("Json截取结果：" + substring);
		return substring;
	}

	/**
	 * 重要信息比对提取接口
	 * 
	 * @param complexExtractParam
	 *            提取参数
	 * @return 提取结果
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> complexExtract(ComplexExtractParam complexExtractParam) {
		// The response is parsed into a map and returned without checking errorCode, leaving that
		// to the caller; unlike createTieTask, no real-path conversion is applied to the url.
		try (TXHandle tx = TX.requiresNew("complexExtract")) {
			try {
				Map<String, Object> resultMap = null;
				logger.info("complexExtractParam:" + SerializationUtils.toJsonString(complexExtractParam));
				// 调用OCR结构化提取
				String complexExtractResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "createTieTaskV2", new Object[] { complexExtractParam.getUrl(), complexExtractParam.getPageListStr(), complexExtractParam.getPlanNumber(), complexExtractParam.getPlanInfo(), complexExtractParam.getCallBack() });
				resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(complexExtractResult, Map.class);

				return resultMap;
			} catch (Throwable e) {
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 去除大模型返回值中的json代码块标记
	 * 
	 * @param origin
	 *            原始字符串
	 * @return 截取结果
	 * @throws JSONException
	 */
	public static String llmJsonValueSubString(String origin) throws JSONException {
		if (origin == null || origin.trim().equals("")) {
			return null;
		}

		// Each marker is removed everywhere in the text once its own condition holds, a leading
		// ```json or a trailing ```; line breaks next to the markers stay, so a fenced block
		// becomes its content framed by line feeds.
		if (origin.startsWith("```json")) {
			origin = origin.replaceAll("```json", "");
		}

		if (origin.endsWith("```")) {
			origin = origin.replaceAll("```", "");
		}

		return origin;
	}

}
