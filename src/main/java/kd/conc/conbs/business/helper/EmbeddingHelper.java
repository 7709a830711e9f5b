/*
 * Wraps a remote knowledge-base service that turns text into searchable vectors, for creating
 * knowledge, rebuilding it, polling its vectorization status and running vector search. Text is
 * uploaded through OpenAPI endpoints with a header carrying the caller's session id. createNewRepo
 * and restartRepo both go through uploadFile and wrap a successful upload with buildSuccessResult;
 * restartRepo also deletes older knowledge first, and hands error code "103" to
 * handleExistKnowledge, which deletes and uploads again. isEmbedding then polls queryRepoInfo
 * until the upload status settles or five minutes pass, and search reads matching chunks back. The
 * file-level methods call the "GaiRagService" business service; updateRepoFiles chains
 * queryRepoFilesInfo, deleteRepoFiles and addRepoFiles. Apart from the logger there is no shared
 * state, and every outcome comes back as a status string plus message.
 */
package kd.conc.conbs.business.helper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;

/**
 * Every method is static and the logger is the only field, so no instance or setup call is needed
 * before use. Callers tell success from failure by the status string of the returned Result or
 * map.
 */
public class EmbeddingHelper {
    private static final Log logger = LogFactory.getLog(EmbeddingHelper.class);

    /**
     * 创建知识库
     *
     * @param name          名称
     * @param useOrg        使用组织
     * @param desc          描述
     * @param indexMethod   索引方式
     * @param type          类型
     * @param chunkStrategy 分块策略
     * @param enableFT      是否启用全文检索
     * @param fileInfos     文件信息
     * @return result
     */
    @Deprecated
    public static Result createRepo(String name, long useOrg, String desc, String indexMethod, String type, String chunkStrategy, boolean enableFT, List<Map<String, Object>> fileInfos) {
        // name, useOrg and type are always sent. desc, indexMethod and chunkStrategy are left out
        // of the request entirely when blank, rather than being sent as empty strings.
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("useOrg", useOrg);
        params.put("type", type);
        if (StringUtils.isNotEmpty(desc)) {
            params.put("desc", desc);
        }
        if (StringUtils.isNotEmpty(indexMethod)) {
            params.put("indexMethod", indexMethod);
        }
        if (StringUtils.isNotEmpty(chunkStrategy)) {
            params.put("chunkStrategy", chunkStrategy);
        }
        params.put("enableFT", enableFT);
        params.put("fileInfos", fileInfos);

        // A fixed chunking rule goes with every create call: chunks of at most 200 with a preset
        // identifier. The Java literal "\\n" is the two characters backslash and n, not a newline
        // character.
        Map<String, Object> identifierStrategyContent = new HashMap<>();
        identifierStrategyContent.put("chunkMaxLenth", 200);
        identifierStrategyContent.put("identifierType", "preset");
        identifierStrategyContent.put("identifierContent", "\\n");
        params.put("identifierStrategyContent", identifierStrategyContent);

        // The whole parameter map is serialized into one JSON string argument. The response must
        // carry a boolean "status"; if that key is missing, the unboxing cast throws a
        // NullPointerException, which leaves this method because nothing here catches it.
        Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "createRepo", new Object[]{SerializationUtils.toJsonString(params)});
        logger.info("createRepo:" + SerializationUtils.toJsonString(response));
        boolean status = (boolean) response.get("status");
        Result result = new Result();
        if (status) {
            logger.info("创建知识库成功");
            // 返回知识库ID
            Object repoId = response.get("data");
            result.put("repoId", repoId);
            result.setStatus("success");
        } else {
            logger.info("创建知识库失败");
            // On failure the service's own message and code are copied into the result, so callers
            // see the remote reason.
            String errMsg = (String) response.get("errMsg");
            String errCode = (String) response.get("errCode");
            result.setStatus("error");
            result.setMsg(errMsg);
            result.setCode(errCode);
        }
        logger.info("createRepo:" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * 在参数配置的知识库中上传内容，新建知识
     *
     * @param name    名称
     * @param content 内容
     * @return result
     */
    public static Result createNewRepo(String name, String content) {
        // The target knowledge base is not passed in. It comes from the inspect parameter
        // "embeddingnumber", looked up by number in aikm_knl_manager, and that record's primary
        // key becomes the repo id for the upload.
        Result result = Result.success();
        try {
            Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
            String embeddingnumber = (String) inspectParams.get("embeddingnumber");
            DynamicObject embedding = BusinessDataServiceHelper.loadSingle("aikm_knl_manager", new QFilter[]{new QFilter("number", "=", embeddingnumber)});
            if (embedding == null) {
                result.setStatus(InspectStatus.ERROR.getStatus());
                result.setMsg(ResManager.loadKDString("还未创建知识库，请创建知识库。", "EmbeddingHelper_7", "conc-conbs"));
                // Returns before any remote call when no knowledge base with that number exists.
                return result;
            }
            Long repoId = (Long) embedding.getPkValue();
            Map<String, String> header = buildHeader();
            OpenApiResult invoke = uploadFile(repoId, name, content, header);
            // Error code "0" means the upload was accepted, and its data is returned as the
            // knowledgeId. Any other code, including "103", ends here as an error carrying the
            // service message; this method does not try to rebuild existing knowledge.
            if ("0".equals(invoke.getErrorCode())) {
                return buildSuccessResult(repoId, invoke.getData());
            }
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setMsg(invoke.getMessage());
            return result;
        } catch (Exception e) {
            logger.error("创建知识库失败：", e);
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setMsg(e.getMessage());
            return result;
        }

    }

    /**
     * 新建向量化（先尝试新建，知识已存在再重建）
     *
     * @param repoId      知识库ID
     * @param content     内容
     * @param knowledgeId 资源向量化ID
     * @param billId      单据ID
     * @return result
     */
    public static Result restartRepo(Long repoId, String content, Long knowledgeId, Object billId) {
        // Order matters here: knowledge stored for this resource is deleted first, then the text
        // is uploaded again. If the upload still reports that the knowledge exists, a delete by
        // file name and a second upload are attempted.
        Result result = Result.success();
        try {
            Map<String, String> header = buildHeader();
            // The file name depends on the bill, as when its knowledge was first created, so each
            // resource uploaded to the same repo keeps its own name; billId 1001 gives
            // "embedding-1001.txt".
            String fileName = "embedding-" + billId + ".txt";

            // 先删除该资源已有的向量化知识，防止重复向量，再重新上传
            DynamicObjectCollection coll = QueryServiceHelper.query(ParamSettingsInfoHelper.getEmbeddingNumber(), "id,number,name",
                    new QFilter[]{new QFilter("number", "=", "doc-" + knowledgeId)});
            // Rows are matched on number "doc-" + knowledgeId (knowledgeId 55 gives "doc-55").
            // Every matching id goes into one delete request; nothing is deleted when no row
            // matches.
            if (!coll.isEmpty()) {
                List<Long> delList = new ArrayList<>(0);
                coll.forEach(htyDy -> delList.add(htyDy.getLong("id")));
                // The delete request names the repo, the fixed group "conc" and the ids. Only a
                // "0" code is logged, and the upload below runs whatever code the delete returns.
                String removeUrl = "/v2/gai/aikmins/delete";
                Map<String, Object> removeInput = new HashMap<>();
                removeInput.put("repoId", repoId);
                removeInput.put("groupNumber", "conc");
                removeInput.put("ids", delList);
                OpenApiResult reInvoke = OpenApiSdkUtil.invoke(removeUrl, removeInput, header);
                if ("0".equals(reInvoke.getErrorCode())) {
                    logger.info("知识删除成功");
                }
            }

            OpenApiResult invoke = uploadFile(repoId, fileName, content, header);
            if ("0".equals(invoke.getErrorCode())) {
                return buildSuccessResult(repoId, invoke.getData());
            }
            // 知识已经存在
            if ("103".equals(invoke.getErrorCode())) {
                return handleExistKnowledge(repoId, fileName, content, header);
            }
            logger.error("创建知识库失败：" + invoke.getMessage());
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setMsg(invoke.getMessage());
            return result;
        } catch (Exception e) {
            // As in createNewRepo, every exception, including those from handleExistKnowledge, is
            // turned into an error Result.
            logger.error("创建知识库失败：" + e);
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setMsg(e.getMessage());
            return result;
        }
    }

    /**
     * 判断配置知识库中是否存在对应的知识库
     *
     * @param knowledgeId 资源向量化ID
     * @return 是否存在
     */
    public static boolean existRepo(Long knowledgeId) {
        // True only when a row with this primary key exists in the entity whose name comes from
        // the configured embedding number.
        return QueryServiceHelper.exists(ParamSettingsInfoHelper.getEmbeddingNumber(), knowledgeId);
    }

    /**
     * 查询向量知识库
     *
     * @param repoId     知识库ID
     * @param knowledgeId 资源向量化ID
     * @return result
     */
    public static Result queryRepoInfo(Long repoId, Long knowledgeId) {
        // Only the uploadstatus field of the knowledge row is loaded, by primary key. The repo id
        // is used solely to build the returned "number".
        Result result = new Result();
        Map<String, Object> data = result.getData();

        QFilter filter = new QFilter("id", "=", knowledgeId);
        DynamicObject knowledgeData = BusinessDataServiceHelper.loadSingle(ParamSettingsInfoHelper.getEmbeddingNumber(), "uploadstatus", filter.toArray());
        // A row that is missing or empty counts as a failed vectorization rather than as "not
        // started".
        if (knowledgeData == null || ObjectUtils.isEmpty(knowledgeData)) {
            logger.error("创建向量知识库失败，没有数据。");
            result.setStatus("error");
            result.setMsg(ResManager.loadKDString("向量化失败", "EmbeddingHelper_4", "conc-conbs"));
            return result;
        } else {
            logger.info("knowledgeData:" + SerializationUtils.toJsonString(knowledgeData));
            String uploadStatus = knowledgeData.getString("uploadstatus");
            // "S", "I" and "G" all give a success status here. isEmbedding then treats "S" as
            // finished and "I" or "G" as still running. Both branches put the raw status and
            // "doc-" + repoId into data (repoId 7 gives "doc-7"), so callers can read the code
            // even on error.
            if ("S".equals(uploadStatus) || "I".equals(uploadStatus) || "G".equals(uploadStatus)) {
                //向量化成功或正在向量化则返回success
                result.setStatus("success");
                data.put("status", uploadStatus);
                data.put("number", "doc-" + repoId);
                result.setData(data);
            } else {
                //向量化失败
                data.put("status", uploadStatus);
                data.put("number", "doc-" + repoId);
                result.setData(data);
                result.setStatus("error");
                result.setMsg(ResManager.loadKDString("文档向量化失败", "EmbeddingHelper_5", "conc-conbs"));
                logger.info("uploadStatus：" + uploadStatus);
            }
            return result;
        }
    }

    /**
     * 查询知识库文件
     *
     * @param repoId 知识库ID
     * @return result
     */
    public static Result queryRepoFilesInfo(Long repoId) {
        // Unlike the other service calls, the repo id is passed directly instead of as a JSON
        // string.
        Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "queryRepoFilesInfo", new Object[]{repoId});
        logger.info("queryRepoFilesInfo:" + SerializationUtils.toJsonString(response));
        Result result = getRepoQueryResult(response);
        logger.info("queryRepoFilesInfo:" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * Maps a file-query response: on success the service data is exposed under "fileInfos", on
     * failure its errMsg and errCode are copied. A missing "status" key throws on unboxing.
     */
    private static Result getRepoQueryResult(Map<String, Object> response) {
        boolean status = (boolean) response.get("status");
        Result result = new Result();
        if (status) {
            logger.info("查询知识库文件成功。");
            result.setStatus("success");
            result.put("fileInfos", response.get("data"));
        } else {
            logger.info("查询知识库文件失败。");
            String errMsg = (String) response.get("errMsg");
            String errCode = (String) response.get("errCode");
            result.setStatus("error");
            result.setMsg(errMsg);
            result.setCode(errCode);
        }
        return result;
    }

    /**
     * 删除知识库文件
     *
     * @param repoId  知识库ID
     * @param fileIds 文件ID
     * @return result
     */
    public static Result deleteRepoFiles(Long repoId, List<Long> fileIds) {
        // Success needs two checks: the call's "status" and the Boolean "data" must both be true.
        // status true with data false gives a localized delete-failed message, and data null
        // throws on unboxing.
        Map<String, Object> params = new HashMap<>();
        params.put("repoId", repoId);
        params.put("fileIds", fileIds);

        Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "deleteRepoFiles", new Object[]{SerializationUtils.toJsonString(params)});
        logger.info("deleteRepoFiles:" + SerializationUtils.toJsonString(response));
        boolean status = (boolean) response.get("status");
        Result result = new Result();
        if (status) {
            Boolean isDeleteSuccess = (Boolean) response.get("data");
            if (isDeleteSuccess) {
                result.setStatus("success");
            } else {
                result.setStatus("error");
                result.setMsg(ResManager.loadKDString("删除知识库文件失败。", "EmbeddingHelper_1", "conc-conbs"));
            }
        } else {
            result.setStatus("error");
            String errMsg = (String) response.get("errMsg");
            result.setMsg(errMsg);
            String errCode = (String) response.get("errCode");
            result.setCode(errCode);
        }
        logger.info("deleteRepoFiles:" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * 添加知识库文件
     *
     * @param repoId    知识库ID
     * @param fileInfos 文件信息
     * @return result
     */
    public static Result addRepoFiles(Long repoId, List<Map<String, Object>> fileInfos) {
        // errMsg and errCode are read up front but used only when status is false. A true status
        // with false data reports the localized add-failed message instead.
        Map<String, Object> params = new HashMap<>();
        params.put("repoId", repoId);
        params.put("fileInfos", fileInfos);

        Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "addRepoFiles", new Object[]{SerializationUtils.toJsonString(params)});
        logger.info("addRepoFiles-response:" + SerializationUtils.toJsonString(response));
        boolean status = (boolean) response.get("status");
        String errMsg = (String) response.get("errMsg");
        String errCode = (String) response.get("errCode");
        Result result = new Result();
        if (status) {
            logger.info("添加知识库文件成功");
            Boolean isAddSuccess = (Boolean) response.get("data");
            if (isAddSuccess) {
                logger.info("添加知识库文件成功");
                result.setStatus("success");
            } else {
                logger.info("添加知识库文件失败");
                result.setStatus("error");
                result.setMsg(ResManager.loadKDString("知识库添加文件失败。", "EmbeddingHelper_2", "conc-conbs"));
            }
        } else {
            logger.info("添加知识库文件失败");
            result.setStatus("error");
            result.setMsg(errMsg);
            result.setCode(errCode);
        }
        logger.info("addRepoFiles:" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * 更新知识库文件
     * NOTE: 先删除，再添加
     *
     * @param repoId    知识库ID
     * @param fileInfos 文件信息
     * @return result
     */
    @Deprecated
    public static Result updateRepoFiles(Long repoId, List<Map<String, Object>> fileInfos) {
        logger.info("开始更新知识库文件");
        // A null file list means there is nothing to update, so success is returned without any
        // remote call.
        if (fileInfos != null) {
            Result queryRepoFilesResult = queryRepoFilesInfo(repoId);
            String status = queryRepoFilesResult.getStatus();
            if (StringUtils.isNotEmpty(status) && "success".equals(status)) {
                logger.info("查询知识库文件成功");
                List<Map<String, Object>> queryFileInfos = (List<Map<String, Object>>) queryRepoFilesResult.get("fileInfos");
                if (queryFileInfos != null) {
                    logger.info("知识库文件不为空");
                    // 先删除在新增
                    Set<String> fileNames = fileInfos.stream().map(f -> (String) f.get("fileName")).collect(Collectors.toSet());
                    List<Long> fileIds = queryFileInfos.stream()
                            .filter(f -> fileNames.contains(f.get("fileName")))
                            .map(f -> (Long) f.get("fileId"))
                            .collect(Collectors.toList());
                    // When no names match, the delete step is skipped and the add runs directly. A
                    // failed delete returns at once, so the add is never attempted after a failed
                    // delete.
                    if (fileIds != null && fileIds.size() > 0) {
                        Result deleteRepoFilesResult = deleteRepoFiles(repoId, fileIds);
                        String deleteRepoFilesResultStatus = deleteRepoFilesResult.getStatus();
                        if (!"success".equals(deleteRepoFilesResultStatus)) {
                            return deleteRepoFilesResult;
                        }

                    }
                    logger.info("删除知识库文件成功");
                    return addRepoFiles(repoId, fileInfos);
                } else {
                    logger.info("知识库文件为空");
                    Result result = new Result();
                    result.setStatus("error");
                    result.setMsg(ResManager.loadKDString("查询知识库文件异常", "EmbeddingHelper_0", "conc-conbs"));
                    return result;
                }
            } else {
                return queryRepoFilesResult;
            }
        } else {
            return Result.success();
        }
    }

    /**
     * 检索
     *
     * @param knowledgeId 资源向量化ID
     * @param input       完整问题内容
     * @param topK        返回的切片数量
     * @return result
     */
    public static Result search(Long knowledgeId, String input, int topK) {
        logger.info("开始检索");
        Result result = new Result();

        List<Chunk> chunkList = new ArrayList<>();
        try {
            // The configured embedding number serves twice: to find the bos_knl_kmconfig record by
            // number, and as the entity name searched below.
            QFilter filter = new QFilter("number", "=", ParamSettingsInfoHelper.getEmbeddingNumber());
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_knl_kmconfig", filter.toArray());
            // The number of the config's model type must exactly match an EmbeddingModel constant
            // name. Otherwise Enum.valueOf throws IllegalArgumentException, which the catch below
            // turns into an error, as it does a missing config record.
            EmbeddingModel embeddingModel = Enum.valueOf(EmbeddingModel.class, dynamicObject.getDynamicObject("modeltype").getString("number"));


            VectorService vectorService = VectorService.create(DynamicEmbeddingModel.getByEmbeddingModel(embeddingModel));
            QFilter qFilter = new QFilter("id", "=", knowledgeId);
            // Searches one entity, filtered to id = knowledgeId, so only chunks of that single
            // knowledge record can match. At most topK chunks come back.
            List<VectorResult> results = vectorService.search(Collections.singletonList(ParamSettingsInfoHelper.getEmbeddingNumber()), Collections.singletonList(qFilter), input, topK);
            logger.info("向量搜索结果:{}", JSONUtils.toString(results));
            for (VectorResult vectorResult : results) {
                // Each hit is copied into a new Chunk, with its id string parsed as a Long. A
                // non-numeric id throws NumberFormatException, and the whole search then fails.
                chunkList.add(new Chunk(Long.valueOf(vectorResult.getChunk().getId()), vectorResult.getChunk().getEntityId(), vectorResult.getChunk().getKnowledgeId(), vectorResult.getChunk().getContent()));
            }
        } catch (Exception e) {
            // Any failure discards the chunks gathered so far and returns an error with a fixed
            // message and no "searchResult" entry.
            logger.error("向量搜索异常");
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setMsg("向量搜索异常");
            return result;
        }

        // On success "searchResult" is always present, as an empty list when nothing matched.
        result.put("searchResult", chunkList);
        result.setStatus(InspectStatus.SUCCESS.getStatus());
        return result;
    }

    /**
     * 查询知识库是否完成向量
     *
     * @param repoId     知识库ID
     * @param knowledgeId 向量知识库ID
     * @return map
     */
    public static Map<String, Object> isEmbedding(Long repoId, Long knowledgeId) {
        // Blocks the calling thread while polling queryRepoInfo. It returns a map whose "status"
        // is "success" once the upload status reaches "S"; otherwise it carries an error status
        // and "msg".
        Map<String, Object> result = new HashMap<>(2);
        boolean finish = false;
        // 向量化计时（五分钟）
        Date startDate = new Date();
        do {
            // 300000 ms is 5 × 60 × 1000. The check runs at the top of each round, after the
            // previous sleep, so the real wait can pass five minutes by up to one query plus 2 s.
            if ((new Date().getTime() - startDate.getTime()) > 300000L) {
                // 如果已经超过五分钟任务还未完成，可能发生了错误，停止循环
                result.put("status", "error");
                result.put("msg", ResManager.loadKDString("向量化超时", "EmbeddingHelper_3", "conc-conbs"));
                break;
            }
            //查询向量知识库
            Result queryRepoInfo = queryRepoInfo(repoId, knowledgeId);
            String repoStatus = queryRepoInfo.getStatus();
            // 如果发生了错误将返回的状态放入result
            if (!"success".equals(repoStatus)) {
                result.put("status", repoStatus);
                result.put("msg", queryRepoInfo.getMsg());
                break;
            }
            Map<String, Object> data = queryRepoInfo.getData();
            if (data == null) {
                logger.error("向量化失败，data为空");
                result.put("status", "error");
                result.put("msg", ResManager.loadKDString("向量化失败", "EmbeddingHelper_4", "conc-conbs"));
                break;
            }
            String uploadStatus = (String) data.get("status");
            // 根据向量结果的返回状态判断当前是否结束循环
            if ("I".equals(uploadStatus) || "G".equals(uploadStatus)) {
                // 还在向量化中，睡两秒钟后继续查询
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // 重置中断状态
                    Thread.currentThread().interrupt();
                    logger.error("睡眠被中断", e);
                }
            } else if ("S".equals(uploadStatus)) {
                // 向量化成功退出循环
                finish = true;
            } else {
                // 其他情况（一般也是失败情况）
                logger.error("向量化失败，状态为：" + uploadStatus);
                result.put("status", "error");
                result.put("msg", ResManager.loadKDString("向量化失败", "EmbeddingHelper_4", "conc-conbs"));
                break;
            }
        } while (!finish);
        // "success" is written only on the "S" path; every break path has already put its own
        // status and message.
        if (finish) {
            result.put("status", "success");
        }
        logger.info("isEmbedding:" + SerializationUtils.toJsonString(result));
        return result;
    }


    /**
     * 比较知识库与知识面板内容是否一致
     *
     * @param content  内容
     * @param fileName 文件名称
     * @param repoId   知识库ID
     * @return 比较结果
     */
    @Deprecated
    public static Map<String, Object> compareRepoFiles(String content, String fileName, Long repoId) {
        // Finds the repo file whose name equals fileName, reads its stored text through the
        // attachment file service and compares it with the given content. The first file with a
        // matching name decides the result.
        Map<String, Object> result = new HashMap<>();
        Result repoFileInfos = queryRepoFilesInfo(repoId);
        String status = repoFileInfos.getStatus();
        if ("success".equals(status)) {
            List<Map<String, Object>> fileInfos = (List<Map<String, Object>>) repoFileInfos.get("fileInfos");
            if (fileInfos != null) {
                for (Map<String, Object> fileInfo : fileInfos) {
                    String filePath = (String) fileInfo.get("filePath");
                    String name = (String) fileInfo.get("fileName");
                    // fileName must not be null, because equals is called on it.
                    if (fileName.equals(name)) {
                        FileService fileService = FileServiceFactory.getAttachmentFileService();
                        // The stored path is resolved to a real path before its stream is opened.
                        filePath = fileService.getFileServiceExt().getRealPath(filePath);
                        InputStream inputStream = fileService.getInputStream(filePath);
                        StringBuilder sb = new StringBuilder();
                        // InputStreamReader is built without a charset, so the platform default
                        // decodes the bytes. A read error is logged, and whatever was read up to
                        // that point is still compared.
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (Exception e) {
                            logger.error("读取文本内容错误", e);
                        }
                        String content2 = sb.toString();
                        boolean compare = compare(content, content2);
                        result.put("status", "success");
                        result.put("isequals", compare);
                        return result;
                    }
                }
            } else {
                result.put("status", "error");
                result.put("isequals", false);
            }
        } else {
            String msg = repoFileInfos.getMsg();
            result.put("status", "error");
            result.put("msg", msg);
        }
        return result;
    }

    /**
     * Blank (null or empty) strings count as equal to each other: null against "" gives true, "a"
     * against "" gives false, and two non-blank strings are compared with equals.
     */
    private static boolean compare(String content1, String content2) {
        if (StringUtils.isNotEmpty(content1) && StringUtils.isNotEmpty(content2)) {
            return content1.equals(content2);
        } else if (StringUtils.isEmpty(content1) && StringUtils.isEmpty(content2)) {
            return true;
        } else if ((StringUtils.isNotEmpty(content1) && StringUtils.isEmpty(content2)) || (StringUtils.isEmpty(content1) && StringUtils.isNotEmpty(content2))) {
            return false;
        }
        return false;
    }

    /**
     * Built fresh on each call from the current RequestContext, so the access token is always the
     * caller's own session id.
     */
    private static Map<String, String> buildHeader() {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        header.put("accesstoken", RequestContext.get().getGlobalSessionId());
        return header;
    }

    /**
     * Looks the existing knowledge up by its name equal to the file name, not by the "doc-"
     * number. With no match it returns an error without deleting anything.
     */
    private static Result handleExistKnowledge(Long repoId, String fileName, String content, Map<String, String> header) throws Exception {
        Result result = Result.success();
        // 知识已存在时，先删除同名知识再重新上传
        DynamicObject one = QueryServiceHelper.queryOne(ParamSettingsInfoHelper.getEmbeddingNumber(), "id,number,name",
                new QFilter[]{new QFilter("name", "=", fileName)});
        if (ObjectUtils.isEmpty(one)) {
            logger.error("知识不存在，无法重建");
            result.setStatus(InspectStatus.ERROR.getStatus());
            result.setMsg(ResManager.loadKDString("知识不存在，无法重建。", "EmbeddingHelper_6", "conc-conbs"));
            return result;
        }
        String removeUrl = "/v2/gai/aikmins/delete";
        Map<String, Object> removeInput = new HashMap<>();
        removeInput.put("repoId", repoId);
        removeInput.put("groupNumber", "conc");
        // Deletes only that single row's id, then uploads again. Both the delete and the upload
        // must return "0", and the message of whichever fails becomes the error message.
        removeInput.put("ids", Collections.singletonList(one.getLong("id")));
        OpenApiResult reInvoke = OpenApiSdkUtil.invoke(removeUrl, removeInput, header);
        if ("0".equals(reInvoke.getErrorCode())) {
            OpenApiResult invoke = uploadFile(repoId, fileName, content, header);
            if (!"0".equals(invoke.getErrorCode())) {
                result.setStatus(InspectStatus.ERROR.getStatus());
                result.setMsg(invoke.getMessage());
                return result;
            }
            return buildSuccessResult(repoId, invoke.getData());
        }
        result.setStatus(InspectStatus.ERROR.getStatus());
        result.setMsg(reInvoke.getMessage());
        return result;
    }

    /**
     * Sends the text as a plain-text file in the fixed group "conc", encoded as UTF-8 bytes. A
     * null content throws NullPointerException to the caller, and checked exceptions propagate
     * through the throws clause.
     */
    private static OpenApiResult uploadFile(Long repoId, String fileName, String content, Map<String, String> header) throws Exception {
        String url = "/v2/gai/aikmins/uploadfile";
        OpenApiFile file = new OpenApiFile(fileName, "text/plain", true, content.getBytes("utf-8"));
        Map<String, Object> input = new HashMap<>();
        input.put("repoId", repoId);
        input.put("groupNumber", "conc");
        input.put("file", file);
        return OpenApiSdkUtil.invoke(url, input, header);
    }

    /**
     * Builds the success shape returned by createNewRepo, restartRepo and handleExistKnowledge: a
     * data map holding repoId and knowledgeId, where knowledgeId is the upload response data.
     */
    private static Result buildSuccessResult(Long repoId, Object knowledgeId) {

        Map<String, Object> embeddingResultMap = new HashMap<>(4);
        embeddingResultMap.put("repoId", repoId);
        embeddingResultMap.put("knowledgeId", knowledgeId);
        Result result = Result.success();
        result.setData(embeddingResultMap);
        return result;
    }
}
