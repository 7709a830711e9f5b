/*
 * Finds the review records that the contract agent platform holds for one review bill and writes
 * them into the mscon_review_record entity, either by polling in the background or with a single
 * fetch. asyncSyncReviewRecord registers a cancel flag in the shared CANCEL_FLAGS map and then
 * hands doSyncReviewRecord to the named thread pool. That worker pages through records created
 * since it started, repeating every 3 seconds until a round returns something, the 30-minute limit
 * passes, or cancelSync sets the flag. asyncSyncReviewRecordOnce pages through all records once,
 * with no time filter and no flag. Both paths pass what they collected to upsertReviewRecords,
 * which matches each item on bizbillid, entityid and screviewrecordid, fills it through
 * fillRecordFields, and saves new rows and changed rows in two batches.
 */
package kd.conc.conbs.business.service.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.conc.conbs.common.pojo.agent.ReviewRecordPageParam;

/**
 * 合同智能体审查记录同步服务
 *
 * <p>职责：
 * <ol>
 *   <li>负责查询合同智能体平台的审查记录，根据 bizBillId 判断是更新还是新增记录</li>
 *   <li>支持异步轮询（审查完成后调用）和一次性同步（审查记录tab手动刷新）两种模式</li>
 *   <li>将返回结果按 (bizbillid + entityid + screviewrecordid) 联合唯一键判重后写入 BOS</li>
 * </ol>
 *
 */
public class SCReviewRecordSyncService {

    private static final Log logger = LogFactory.getLog(SCReviewRecordSyncService.class);

    /** 轮询间隔 3 秒 */
    private static final long POLL_INTERVAL_MS = 3 * 1000L;
    /** 轮询超时时间 30 分钟 */
    private static final long TIMEOUT_MS = 30 * 60 * 1000L;

    /** 线程池名称 */
    private static final String THREAD_POOL_NAME = "sc_review_record_sync";

    /** 合同审查记录表 */
    private static final String ENTITY_NAME = "mscon_review_record";

    /**
     * 正常返回结果
     **/
    private static final int SC_RESP_CODE_SUCCESS  =  200;

    /** 取消标志：key=bizBillId（合同审查主表FBillId），value=是否需要取消 */
    private static final ConcurrentHashMap<String, AtomicBoolean> CANCEL_FLAGS = new ConcurrentHashMap<>();

    /**
     * 取消轮询同步任务
     *
     * <p>设置取消标志，轮询线程检测到后下一次循环即退出，实现软取消
     *
     * @param bizBillId 合同审查主表FBillId（用于关联任务ID）
     */
    public static void cancelSync(String bizBillId) {
        // The flag exists only while an async poll for this id is registered. Cancelling is soft:
        // the worker checks the flag before each page request, after each sleep, in the loop
        // condition and before writing. A query already in flight, or an upsert that has already
        // started, runs to the end. A null id makes ConcurrentHashMap.get throw
        // NullPointerException.
        AtomicBoolean flag = CANCEL_FLAGS.get(bizBillId);
        if (flag != null) {
            flag.set(true);
            logger.info("SCReviewRecordSyncService: 已发出取消轮询信号 bizBillId={}", bizBillId);
        } else {
            logger.info("SCReviewRecordSyncService: 无活跃的轮询任务可取消 bizBillId={}", bizBillId);
        }
    }

    /**
     * 检查是否已取消
     *
     * @param bizBillId 合同审查主表FBillId
     * @return 是否已取消
     */
    private static boolean isCancelled(String bizBillId) {
        // With no flag registered this returns false, so a bill with no active poll always counts
        // as not cancelled.
        AtomicBoolean flag = CANCEL_FLAGS.get(bizBillId);
        return flag != null && flag.get();
    }

    /**
     * 异步轮询智能体平台并同步审查记录（审查完成后调用）
     *
     * <p>流程：轮询智能体平台查询审查记录 → 3秒轮询一次，30分钟超时 →
     * 根据 bizBillId 判断是更新还是新增记录
     *
     * @param bizBillId     合同审查主表FBillId
     * @param entityId      合同审查实体ID
     * @param fileId        文件ID
     * @param fileVersion   文件版本ID
     * @param fileName      文件名
     * @param attachmentId  审查包文件ID
     * @param userId        用户ID
     */
    public static void asyncSyncReviewRecord(String bizBillId, String entityId,
                                              String fileId, String fileVersion, String fileName,
                                              Long attachmentId, long userId) {
        // The flag is put in the map before the task is submitted, so a cancelSync that comes
        // right after this call is seen by the worker's first loop check. A second call for the
        // same bizBillId replaces the earlier flag object.
        logger.info("SCReviewRecordSyncService: 启动异步审查记录同步 bizBillId={}, entityId={}, fileId={}, fileVersion={}, fileName={}, attachmentId={}, userId={}",
                bizBillId, entityId, fileId, fileVersion, fileName, attachmentId, userId);
        // 注册取消标志
        CANCEL_FLAGS.put(bizBillId, new AtomicBoolean(false));
        try {
            // If submission throws, the error is only logged. The flag registered above is removed
            // nowhere else but in the worker's finally block.
            ThreadPools.executeOnce(THREAD_POOL_NAME, () ->
                    doSyncReviewRecord(bizBillId, entityId, fileId, fileVersion, fileName, attachmentId, userId));
        } catch (Exception e) {
            logger.error("SCReviewRecordSyncService: 启动异步线程失败 bizBillId={}, entityId={}", bizBillId, entityId, e);
        }
    }

    /**
     * 执行轮询同步：每3秒查询一次智能体平台，超时30分钟
     *
     * @param bizBillId    合同审查主表FBillId
     * @param entityId     合同审查实体ID
     * @param fileId       文件ID
     * @param fileVersion  文件版本ID
     * @param fileName     文件名
     * @param attachmentId 审查包文件ID
     * @param userId       用户ID
     */
    private static void doSyncReviewRecord(String bizBillId, String entityId,
                                           String fileId, String fileVersion, String fileName,
                                           Long attachmentId, long userId) {
        // startTime drives three things: the 30-minute timeout, the createTimeStart filter (second
        // precision, in the JVM's default time zone), and every duration that gets logged,
        // including the one passed on to upsertReviewRecords.
        long startTime = System.currentTimeMillis();
        // 记录调用时间（yyyy-MM-dd HH:mm:ss 格式），作为轮询接口的 createTimeStart 参数
        String createTimeStart = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(startTime));
        logger.info("SCReviewRecordSyncService: 开始轮询 bizBillId={}, entityId={}, createTimeStart={}", bizBillId, entityId, createTimeStart);

        // The list is created once and cleared at the start of each round, so records from an
        // earlier round never add up with later ones.
        JSONArray recordList = new JSONArray();
        int pollRound = 0;
        try {
            // The limit is checked only before a round starts. A round that begins just under 30
            // minutes still pages fully and sleeps, so the real run can go a few seconds over the
            // limit.
            while (!isCancelled(bizBillId) && (System.currentTimeMillis() - startTime < TIMEOUT_MS)) {
                pollRound++;
                long elapsed = System.currentTimeMillis() - startTime;
                logger.info("SCReviewRecordSyncService: 第{}轮轮询开始 bizBillId={}, 已耗时{}ms", pollRound, bizBillId, elapsed);
                try {
                    // ===== 分页拉取审查记录 =====
                    recordList.clear();
                    int pageNo = 1;
                    // The page size is fixed at 50 and, together with total, decides how many
                    // pages are requested.
                    int pageSize = 50;
                    boolean hasMore = true;
                    while (hasMore) {
                        if (isCancelled(bizBillId)) {
                            logger.info("SCReviewRecordSyncService: 轮询已取消（分页拉取中） bizBillId={}, 第{}页第{}轮",
                                    bizBillId, pageNo, pollRound);
                            return;
                        }
                        ReviewRecordPageParam param = new ReviewRecordPageParam();
                        param.setBizBillId(bizBillId);
                        param.setPageNo(pageNo);
                        param.setPageSize(pageSize);
                        // 传入调用时间，只查询该时间之后创建的记录，避免匹配历史记录
                        param.setCreateTime(new String[]{createTimeStart,""});
                        // The service is fetched from the factory on every page rather than held
                        // across rounds.
                        JSONObject queryResult = SmartContractApiFactory.getService().queryReviewRecordPage(param);
                        if (queryResult == null) {
                            logger.warn("SCReviewRecordSyncService: 第{}轮第{}页查询返回 null，继续轮询 bizBillId={},createTimeStart={}",
                                    pollRound, pageNo, bizBillId, createTimeStart);
                            // A null response on page 1 ends this round empty, and polling retries
                            // from page 1 after the sleep. On a later page, the pages already
                            // added stay in recordList, the check below treats them as found, and
                            // they are written.
                            break;
                        }
                        // fastjson's getIntValue returns 0 when "code" is missing, so a response
                        // without a code is handled as an error, the same way as a non-200 code.
                        if (queryResult.getIntValue("code") != SC_RESP_CODE_SUCCESS) {
                            logger.warn("SCReviewRecordSyncService: 第{}轮第{}页查询返回错误 code={}, msg={}, bizBillId={},createTimeStart={}",
                                    pollRound, pageNo, queryResult.getIntValue("code"), queryResult.getString("msg"), bizBillId, createTimeStart);
                            break;
                        }
                        JSONObject data = queryResult.getJSONObject("data");
                        if (data != null) {
                            JSONArray list = data.getJSONArray("list");
                            int currentPageSize = list != null ? list.size() : 0;
                            // A missing total reads as 0, which ends paging after this page.
                            int total = data.getIntValue("total");
                            logger.info("SCReviewRecordSyncService: 第{}轮第{}页查询完成 bizBillId={}, 本页{}条, total={}, recordList累计{}条",
                                    pollRound, pageNo, bizBillId, currentPageSize, total, recordList.size() + currentPageSize);

                            if (list != null && !list.isEmpty()) {
                                recordList.addAll(list);
                            }
                            // Paging depends on total, not on how many items came back. For
                            // example, with total=120: page 1 gives 50<120, page 2 gives 100<120,
                            // and page 3 gives 150<120 false, so exactly three pages are
                            // requested.
                            hasMore = (pageNo * pageSize) < total;
                            pageNo++;
                        } else {
                            logger.info("SCReviewRecordSyncService: 第{}轮第{}页查询返回 data 为空 bizBillId={}",
                                    pollRound, pageNo, bizBillId);
                            hasMore = false;
                        }
                    }
                    // The first round that yields any record ends polling. executeStatus is not
                    // examined, so a record that is still running is stored with whatever status
                    // the platform reports at that moment.
                    if (!recordList.isEmpty()) {
                        logger.info("SCReviewRecordSyncService: 第{}轮查到记录共{}条，退出轮询 bizBillId={}, 总耗时{}ms",
                                pollRound, recordList.size(), bizBillId, System.currentTimeMillis() - startTime);
                        break;
                    }
                    logger.info("SCReviewRecordSyncService: 第{}轮未查到记录，等待{}ms后继续 bizBillId={}",
                            pollRound, POLL_INTERVAL_MS, bizBillId);
                } catch (Exception e) {
                    // Any exception, including one from the query service, is logged and polling
                    // goes on after the usual sleep. Pages added before the exception stay in
                    // recordList. The next round clears them, but if the time limit ends the loop
                    // first, they reach the write step below.
                    logger.error("SCReviewRecordSyncService: 第{}轮轮询异常 bizBillId={}, 已耗时{}ms", pollRound, bizBillId, elapsed, e);
                }

                // 等待下次轮询
                try {
                    // The sleep runs after error rounds and empty rounds alike, so requests never
                    // come faster than one round every 3 seconds.
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the task returns without writing. The
                    // finally block still removes the flag.
                    Thread.currentThread().interrupt();
                    logger.warn("SCReviewRecordSyncService: 轮询线程被中断 bizBillId={}, 已耗时{}ms", bizBillId, elapsed);
                    return;
                }
                // sleep 后立即检查取消标志，响应更快
                if (isCancelled(bizBillId)) {
                    logger.info("SCReviewRecordSyncService: 轮询已取消（sleep后检查） bizBillId={}, 已耗时{}ms",
                            bizBillId, System.currentTimeMillis() - startTime);
                    return;
                }
            }

            // 检查是否已取消
            if (isCancelled(bizBillId)) {
                // A cancel that arrives during the last round, after records were found, still
                // stops the write here.
                logger.info("SCReviewRecordSyncService: 轮询已取消，跳过记录处理 bizBillId={}, 共轮询{}轮",
                        bizBillId, pollRound);
                return;
            }

            // ===== 处理记录 =====
            if (recordList != null && !recordList.isEmpty()) {
                // Reached only with a non-empty list. A cancel returns earlier, and an empty list
                // at this point can only mean the time limit ran out.
                upsertReviewRecords(recordList, bizBillId, entityId, attachmentId, userId, startTime);
            } else {
                long totalDuration = System.currentTimeMillis() - startTime;
                logger.warn("SCReviewRecordSyncService: 审查记录同步超时（30分钟），bizBillId={}, 总耗时{}ms, 共轮询{}轮",
                        bizBillId, totalDuration, pollRound);
            }
        } finally {
            // 清理取消标志
            CANCEL_FLAGS.remove(bizBillId);
            // The finally block runs on every exit, including the early returns and any exception
            // from upsertReviewRecords, which is not caught on this path.
            logger.info("SCReviewRecordSyncService: 轮询任务结束，已清理取消标志 bizBillId={}", bizBillId);
        }
    }

    /**
     * 一次性同步审查记录（审查记录tab点击刷新时调用）
     *
     * <p>与 {@link #asyncSyncReviewRecord} 的区别：
     * <ul>
     *   <li>仅查询一次，不轮询</li>
     *   <li>入参更精简：bizBillId、entityId</li>
     *   <li>适用于用户手动刷新审查记录 tab 的场景</li>
     * </ul>
     *
     * @param bizBillId 合同审查主表FBillId
     * @param entityId  合同审查实体ID
     * @param userId    用户ID
     */
    public static void asyncSyncReviewRecordOnce(String bizBillId, String entityId, long userId) {
        logger.info("SCReviewRecordSyncService: 启动一次性审查记录同步 bizBillId={}, entityId={}, userId={}",
                bizBillId, entityId, userId);
        try {
            ThreadPools.executeOnce(THREAD_POOL_NAME, () ->
                    doSyncReviewRecordOnce(bizBillId, entityId, userId));
        } catch (Exception e) {
            logger.error("SCReviewRecordSyncService: 启动一次性同步线程失败 bizBillId={}, entityId={}", bizBillId, entityId, e);
        }
    }

    /**
     * 执行一次性同步：查询一次审查记录并写入
     *
     * @param bizBillId 合同审查主表FBillId
     * @param entityId  合同审查实体ID
     * @param userId    用户ID
     */
    private static void doSyncReviewRecordOnce(String bizBillId, String entityId, long userId) {
        // This path registers no cancel flag, so cancelSync cannot stop it.
        long startTime = System.currentTimeMillis();
        logger.info("SCReviewRecordSyncService: 开始一次性同步 bizBillId={}, entityId={}", bizBillId, entityId);

        JSONArray recordList = new JSONArray();
        try {
            // ===== 分页拉取全部审查记录 =====
            int pageNo = 1;
            int pageSize = 50;
            boolean hasMore = true;
            while (hasMore) {
                // No createTime range is set, so every record the platform holds for this
                // bizBillId is returned. All of them are then keyed under the entityId given to
                // this call.
                ReviewRecordPageParam param = new ReviewRecordPageParam();
                param.setBizBillId(bizBillId);
                param.setPageNo(pageNo);
                param.setPageSize(pageSize);
                JSONObject queryResult = SmartContractApiFactory.getService().queryReviewRecordPage(param);
                // A null response, an error code, or missing data ends paging. Pages collected
                // before that are kept and still written.
                if (queryResult != null && queryResult.getIntValue("code") == SC_RESP_CODE_SUCCESS) {
                    JSONObject data = queryResult.getJSONObject("data");
                    if (data != null) {
                        JSONArray list = data.getJSONArray("list");
                        int currentPageSize = list != null ? list.size() : 0;
                        int total = data.getIntValue("total");
                        logger.info("SCReviewRecordSyncService: 一次性同步第{}页完成 bizBillId={}, 本页{}条, total={}",
                                pageNo, bizBillId, currentPageSize, total);
                        if (list != null && !list.isEmpty()) {
                            recordList.addAll(list);
                        }
                        hasMore = (pageNo * pageSize) < total;
                        pageNo++;
                    } else {
                        hasMore = false;
                    }
                } else if (queryResult == null) {
                    logger.warn("SCReviewRecordSyncService: 一次性同步第{}页查询返回 null bizBillId={}", pageNo, bizBillId);
                    break;
                } else {
                    logger.warn("SCReviewRecordSyncService: 一次性同步第{}页查询返回错误 code={}, msg={}, bizBillId={}",
                            pageNo, queryResult.getIntValue("code"), queryResult.getString("msg"), bizBillId);
                    break;
                }
            }
        } catch (Exception e) {
            // An exception during paging is logged but not rethrown. Whatever pages were already
            // collected still go on to the write step.
            logger.error("SCReviewRecordSyncService: 一次性同步查询异常 bizBillId={}", bizBillId, e);
        }

        // An empty result writes nothing and returns. Any rows already in the database are left
        // untouched.
        if (recordList.isEmpty()) {
            long totalDuration = System.currentTimeMillis() - startTime;
            logger.info("SCReviewRecordSyncService: 一次性同步未查到记录 bizBillId={}, 总耗时{}ms",
                    bizBillId, totalDuration);
            return;
        }

        // ===== 处理记录 =====
        upsertReviewRecords(recordList, bizBillId, entityId, null, userId, startTime);
    }

    /**
     * 按 (bizbillid + entityid + screviewrecordid) 联合唯一键判重后写入 BOS
     *
     * <p>逻辑：查询 BOS 中是否已存在相同 bizbillid + entityid + screviewrecordid 的记录，
     * 存在则更新记录，不存在则新增记录
     *
     * @param recordList    审查记录列表
     * @param bizBillId     合同审查主表FBillId
     * @param entityId      合同审查实体ID
     * @param attachmentId  审查包文件ID
     * @param userId        用户ID
     * @param startTime     开始时间
     */
    private static void upsertReviewRecords(JSONArray recordList, String bizBillId,
                                            String entityId, Long attachmentId, long userId, long startTime) {
        // Each record costs one database lookup, and existing ones cost one more load, so the time
        // taken grows with the list length.
        logger.info("SCReviewRecordSyncService: 开始处理审查记录 bizBillId={}, 共{}条记录",
                bizBillId, recordList.size());

        List<DynamicObject> toSave = new ArrayList<>();
        List<DynamicObject> toUpdate = new ArrayList<>();
        // Long.parseLong throws NumberFormatException for a null or non-numeric bizBillId. Nothing
        // in this method catches it, so it escapes before any row is built.
        long bizBillIdLong = Long.parseLong(bizBillId);
        // The duplicate check looks only at rows already in the database, not at toSave. If the
        // same platform id appears twice in one list and is not yet stored, two new objects are
        // created.
        for (int i = 0; i < recordList.size(); i++) {
            JSONObject recordItem = recordList.getJSONObject(i);
            String scReviewRecordId = recordItem.getString("id");
            String schemaName = recordItem.getString("schemaName");
            String executeStatus = recordItem.getString("executeStatus");

            // 按 (bizbillid + entityid + screviewrecordid) 联合唯一键判重，确保不会写入重复记录
            DynamicObject existing = QueryServiceHelper.queryOne(ENTITY_NAME, "id",
                    new QFilter[]{
                            new QFilter("bizbillid", "=", bizBillIdLong),
                            new QFilter("screviewrecordid", "=", scReviewRecordId),
                            new QFilter("entityid", "=", entityId)
                    });

            if (existing != null) {
                // 已存在：根据智能体平台的信息更新BOS中的记录。
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(existing.getLong("id"), ENTITY_NAME);
                // On update, only the JSON-derived fields and attachmentid are changed. billno,
                // creator, createtime and the three key fields keep their stored values.
                fillRecordFields(obj, recordItem, attachmentId, userId);
                toUpdate.add(obj);
                logger.info("SCReviewRecordSyncService: 记录已存在将更新 [{}/{}] bizBillId={}, scReviewRecordId={}, schemaName={}, executeStatus={}",
                        i + 1, recordList.size(), bizBillId, scReviewRecordId, schemaName, executeStatus);
            } else {
                // 不存在：新增记录
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                // 基础单据字段
                obj.set("billno",String.valueOf(DB.genGlobalLongId()));
                // A new row gets a freshly generated global long id as its bill number, and
                // billstatus is set to "A".
                obj.set("billstatus", "A");
                // 创建关联关系
                obj.set("bizbillid", bizBillIdLong);
                // The three key fields are set only when a row is created. Because they are the
                // lookup key, later updates never change them.
                obj.set("entityid", entityId);
                obj.set("screviewrecordid", scReviewRecordId);
                // 创建人创建时间
                obj.set("creator", userId);
                // createtime is the server's current time when the row is built, not a time taken
                // from the platform record.
                obj.set("createtime", new Date());
                fillRecordFields(obj, recordItem, attachmentId, userId);
                toSave.add(obj);
                logger.info("SCReviewRecordSyncService: 新增记录 [{}/{}] bizBillId={}, scReviewRecordId={}, schemaName={}, executeStatus={}",
                        i + 1, recordList.size(), bizBillId, scReviewRecordId, schemaName, executeStatus);
            }
        }

        // ===== 批量保存（新增和更新分开处理） =====
        try {
            // New rows are saved first, then updated rows. If the save throws, the update batch is
            // skipped. Both counts are logged, and the exception goes no further than this method,
            // so callers see a normal return.
            if (!toSave.isEmpty()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                logger.info("SCReviewRecordSyncService: 批量新增{}条审查记录 bizBillId={}", toSave.size(), bizBillId);
            }
            if (!toUpdate.isEmpty()) {
                SaveServiceHelper.update(toUpdate.toArray(new DynamicObject[0]));
                logger.info("SCReviewRecordSyncService: 批量更新{}条审查记录 bizBillId={}", toUpdate.size(), bizBillId);
            }
            if (toSave.isEmpty() && toUpdate.isEmpty()) {
                logger.info("SCReviewRecordSyncService: 无需保存 bizBillId={}", bizBillId);
            }
            // The duration runs from the caller's startTime, so for the async path it includes all
            // polling rounds.
            long totalDuration = System.currentTimeMillis() - startTime;
            logger.info("SCReviewRecordSyncService: 同步完成 bizBillId={}, 新增{}条, 更新{}条, 总耗时{}ms",
                    bizBillId, toSave.size(), toUpdate.size(), totalDuration);
        } catch (Exception e) {
            logger.error("SCReviewRecordSyncService: 批量保存审查记录失败 bizBillId={}, 新增{}条, 更新{}条",
                    bizBillId, toSave.size(), toUpdate.size(), e);
        }
    }

    /**
     * 填充审查记录字段
     *
     * @param obj           BOS 数据对象
     * @param recordItem    JSON 中的记录数据
     * @param attachmentId  审查包文件ID
     * @param userId        用户ID
     */
    private static void fillRecordFields(DynamicObject obj, JSONObject recordItem,
                                         Long attachmentId, long userId) {
        // 审查包文件ID
        if (attachmentId != null) {
            // A null attachmentId leaves the field as it is. The one-shot path passes null, so it
            // keeps any value that an earlier async sync stored.
            obj.set("attachmentid", String.valueOf(attachmentId));
        }
        // 从 JSON 中解析其余字段
        obj.set("schemaid",              recordItem.getString("schemaId"));
        // fastjson's getString and getInteger return null for missing keys, so on an update a
        // field that is absent from the platform record overwrites the stored value with null.
        obj.set("schemaname",            recordItem.getString("schemaName"));
        obj.set("executestatus",         recordItem.getString("executeStatus"));
        obj.set("fileid",                recordItem.getString("fileId"));
        obj.set("fileversionid",         recordItem.getString("fileVersion"));
        obj.set("filename",              recordItem.getString("fileName"));
        obj.set("reviewresult",          recordItem.getString("reviewResult"));
        obj.set("passedcount",           recordItem.getInteger("passedCount"));
        obj.set("failedcount",           recordItem.getInteger("failedCount"));
        // The platform's reviewDurationSeconds value is stored as it is, with no unit conversion.
        obj.set("reviewduration",        recordItem.getInteger("reviewDurationSeconds"));
        obj.set("errormessage",          recordItem.getString("errorMessage"));
    }

    /** 日期解析支持的格式列表 */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss.SSS"
    };

    /**
     * 尝试多种日期格式解析字符串
     *
     * <p>依次尝试 {@link #DATE_PATTERNS} 中的每种格式进行解析，
     * 全部失败时返回 null 并记录警告日志
     *
     * @param dateStr 日期字符串
     * @return 解析后的 Date 对象，解析失败返回 null
     */
    private static Date parseDate(String dateStr) {
        // Null or empty input returns null without logging a warning.
        if (dateStr == null || dateStr.isEmpty()) {
            return null;
        }
        // Patterns are tried in array order, and a new SimpleDateFormat is built on each attempt
        // because instances are not thread-safe. parse(String) stops once the pattern is satisfied
        // and ignores any remaining text. So a value with milliseconds already matches the first
        // pattern, the fraction is dropped, and the third pattern only gets a string the first two
        // rejected.
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                return sdf.parse(dateStr);
            } catch (ParseException ignored) {
            }
        }
        // Reached only when all three patterns fail. The caller then gets null, the same result as
        // for empty input.
        logger.warn("SCReviewRecordSyncService: 无法解析日期字符串: {}", dateStr);
        return null;
    }
}
