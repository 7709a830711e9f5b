/*
 * Static helpers for review tasks, held as DynamicObject bills with a reviewer entry
 * ("reviewerentry") and an attachment entry ("attentry"). checkAuthority builds on isInitiator,
 * isReviewer and canReview to decide per operation key whether a user may act. The batch status
 * methods only change the objects passed in; nothing here saves them. bizFinalize and
 * updateSrcFile take the main contract from getMainContract and run an operation on the linked
 * source bill. The remaining methods query task ids in creation order, resolve a default review
 * settings record by walking up the department tree, print a review report into a temporary
 * attachment row of type "C", and flatten stored AI check results into print rows.
 */
package kd.conc.conbs.business.helper;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.common.enums.ReviewTaskStatus;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.vo.InspectItemVo;

import org.apache.commons.io.IOUtils;

/**
 * @Description 预审任务帮助类
 */

public class ReviewTaskHelper {

    /**
     * Used for info logs when a source bill operation fails and for the size of a generated
     * report.
     */
    private final static Log log = LogFactory.getLog(ReviewTaskHelper.class);

    /**
     * 预审单打印模板标识
     */
    private static final String PRINT_TEMPLATE_NUMBER = "kdprint_mscon_reviewtask_prtpl";

    /**
     * 默认日期格式
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Built once from DEFAULT_PATTERN; DateTimeFormatter is immutable, so one shared instance can
     * serve all threads.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern(DEFAULT_PATTERN);

    /**
     * 检查用户对当前预审任务操作的权限
     *
     * @param reviewTask   预审任务
     * @param operationKey 业务操作键
     * @param userId       用户ID
     * @return Map {success:boolean, message:错误消息（可选）}
     */
    public static Map<String, Object> checkAuthority(DynamicObject reviewTask, String operationKey, Long userId) {
        // The result always holds both keys; "message" stays null when the check passes. Capacity
        // 4 holds the two entries without a resize.
        Map<String, Object> checkResult = new HashMap<>(4);
        boolean success = true;
        String message = null;
        // A null key, or any key not listed below, skips every check and reports success.
        if (operationKey != null) {
            switch (operationKey) {
                // Any reviewer row counts here, whatever its entry review status, so a reviewer
                // who has already finished may still save.
                case "save":
                    // 仅发起人/预审人可保存数据
                    if (!(isInitiator(reviewTask, userId) || isReviewer(reviewTask, userId))) {
                        success = false;
                        message = ResManager.loadKDString("当前用户不是预审人员，不允许操作。",
                                "ReviewTaskHelper_0",
                                "conc-conbs");
                    }
                    break;
                // Both keys fall through to one check: only the initiator may add or remove
                // reviewer rows.
                case "newentry":
                case "delentry":
                    // 预审人员（预审人+预审部门）管理操作，只有发起人可以进行
                    if (!isInitiator(reviewTask, userId)) {
                        success = false;
                        message = ResManager.loadKDString("只有发起人可以修改预审人员。",
                                "ReviewTaskHelper_1",
                                "conc-conbs");
                    }
                    break;
                // The initiator is always allowed. Others must be reviewers whose own row is still
                // in progress. For example, a reviewer whose row is already passed gets
                // ReviewTaskHelper_3, not ReviewTaskHelper_2.
                case "newopinionentry":
                case "newattentry":
                    if (!isInitiator(reviewTask, userId)) {
                        if (!isReviewer(reviewTask, userId)) {
                            success = false;
                            message = ResManager.loadKDString("当前用户不是预审人员，不允许增行。",
                                    "ReviewTaskHelper_2",
                                    "conc-conbs");
                        } else if (!canReview(reviewTask, userId)) {
                            success = false;
                            message = ResManager.loadKDString("当前用户已预审完成，不允许增行。",
                                    "ReviewTaskHelper_3",
                                    "conc-conbs");
                        }
                    }
                    break;
                // Same rule as adding rows, with the delete messages: initiator always, otherwise
                // an in-progress reviewer.
                case "deleteopinionentry":
                case "deleteattentry":
                    if (!isInitiator(reviewTask, userId)) {
                        if (!isReviewer(reviewTask, userId)) {
                            success = false;
                            message = ResManager.loadKDString("当前用户不是预审人员，不允许删行。",
                                    "ReviewTaskHelper_4",
                                    "conc-conbs");
                        } else if (!canReview(reviewTask, userId)) {
                            success = false;
                            message = ResManager.loadKDString("当前用户已预审完成，不允许删行。",
                                    "ReviewTaskHelper_5",
                                    "conc-conbs");
                        }
                    }
                    break;
                // Unknown keys leave success true and message null.
                default:
                    break;
            }
        }
        // Callers read these two keys; success is a Boolean, message a localized string or null.
        checkResult.put("success", success);
        checkResult.put("message", message);
        return checkResult;
    }

    /**
     * 根据用户判断其是否为预审任务的发起人
     *
     * @param reviewTask 预审任务单据对象
     * @param userId     指定用户Id
     * @return 是否为预审任务的发起人
     */
    public static boolean isInitiator(DynamicObject reviewTask, long userId) {
        // A task with no initiator set matches nobody.
        DynamicObject initiator = reviewTask.getDynamicObject("initiator");
        if (initiator == null) {
            return false;
        }
        // Casting the Object primary key to long unboxes it as a Long, so a key of another type
        // throws ClassCastException.
        return userId == (long) initiator.getPkValue();
    }

    /**
     * 根据用户判断其是否为预审任务的预审人员
     *
     * @param reviewTask 预审任务单据对象
     * @param userId     指定用户Id
     * @return 是否为预审任务的预审人员
     */
    public static boolean isReviewer(DynamicObject reviewTask, long userId) {
        // True when some reviewer row belongs to the user, whatever that row's status.
        return getReviewerRowIndex(reviewTask, userId) != -1;
    }

    /**
     * 根据用户获取其在预审人员分录的行索引
     *
     * @param reviewTask 预审任务单据对象
     * @param userId     指定用户Id
     * @return 在预审人员分录的行索引，[0, N)为已找到，-1为未找到
     */
    public static int getReviewerRowIndex(DynamicObject reviewTask, long userId) {
        // The scan returns the first matching row, so a user listed twice always maps to the lower
        // index. Rows with an empty reviewer are skipped, and a missing entry gives -1.
        DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry == null) {
            return -1;
        }
        for (int i = 0; i < reviewerEntry.size(); i++) {
            DynamicObject row = reviewerEntry.get(i);
            DynamicObject reviewer = row.getDynamicObject("reviewer");
            if (reviewer != null && userId == (long) reviewer.getPkValue()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 判断预审任务的预审人员是否可预审
     *
     * @param reviewTask 预审任务单据对象
     * @param userId     指定用户Id
     * @return 是否可预审
     */
    public static boolean canReview(DynamicObject reviewTask, long userId) {
        // Unlike getReviewerRowIndex, any row of the user counts. A user listed twice can review
        // if either row is in progress.
        DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection("reviewerentry");
        if (reviewerEntry == null) {
            return false;
        }
        for (DynamicObject row : reviewerEntry) {
            DynamicObject reviewer = row.getDynamicObject("reviewer");
            if (reviewer != null
                    && userId == (long) reviewer.getPkValue()
                    && ReviewTaskStatus.IN_PROGRESS.getValue().equals(row.getString("entryreviewstatus"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 批量更新指定预审人的预审分录状态
     *
     * @param reviewTasks       预审任务单据对象
     * @param entryReviewStatus 预审分录状态
     * @param userId            指定预审用户ID
     */
    public static void batchUpdateEntryReviewStatusByUser(DynamicObject[] reviewTasks, String entryReviewStatus, long userId) {
        // One timestamp is shared by every row changed in this call, so all rows of one batch
        // carry the same entryreviewtime.
        Date now = new Date();
        // Every row of the user in every task is updated, duplicates included. Rows of other
        // reviewers are left as they are.
        for (DynamicObject reviewTask : reviewTasks) {
            DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection("reviewerentry");
            if (reviewerEntry != null) {
                for (DynamicObject row : reviewerEntry) {
                    DynamicObject reviewer = row.getDynamicObject("reviewer");
                    if (reviewer != null && userId == (long) reviewer.getPkValue()) {
                        row.set("entryreviewstatus", entryReviewStatus);
                        row.set("entryreviewtime", now);
                    }
                }
            }
        }
    }

    /**
     * 将正在预审的预审人员状态置为"已废弃"
     *
     * @param reviewTasks 预审任务单据对象
     */
    public static void batchSetEntryStatusCancel(DynamicObject[] reviewTasks) {
        // Only rows still in progress are changed; rows already passed or rejected keep their
        // status and time.
        Date now = new Date();
        for (DynamicObject reviewTask : reviewTasks) {
            DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection("reviewerentry");
            if (reviewerEntry != null) {
                for (DynamicObject row : reviewerEntry) {
                    if (ReviewTaskHelper.isInProgress(row.getString("entryreviewstatus"))) {
                        row.set("entryreviewstatus", ReviewTaskStatus.CANCEL.getValue());
                        row.set("entryreviewtime", now);
                    }
                }
            }
        }
    }

    /**
     * 根据预审人员意见预置预审任务预审状态
     *
     * @param reviewTasks 预审任务单据对象
     */
    public static void batchSetReviewStatusFinish(DynamicObject[] reviewTasks) {
        // 通过：所有预审人员都未选择"驳回"时
        String passStatus = ReviewTaskStatus.PASS.getValue();
        // 驳回：任一预审人员选择"驳回"时
        String rejectStatus = ReviewTaskStatus.REJECT.getValue();
        // The task status is overwritten unconditionally. A null or empty entry yields pass. Only
        // a reject blocks pass, so statuses [PASS, IN_PROGRESS] still give PASS.
        for (DynamicObject reviewTask : reviewTasks) {
            String reviewStatus = passStatus;
            // 只要有1个预审人的意见为"驳回"，预审任务的预审状态为"已驳回"
            DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection("reviewerentry");
            if (reviewerEntry != null) {
                // 遍历所有预审分录记录，直到取到意见为"驳回"的预审人
                for (DynamicObject row : reviewerEntry) {
                    // The first reject decides, so the scan stops there.
                    if (rejectStatus.equals(row.getString("entryreviewstatus"))) {
                        reviewStatus = rejectStatus;
                        break;
                    }
                }
            }
            reviewTask.set("reviewstatus", reviewStatus);
        }
    }

    /**
     * 预审任务完成后信息源单定稿
     *
     * @param pageId     页面标识
     * @param reviewTask 预审任务单据对象
     * @return 执行结果 {success:boolean, message:错误消息（可选）}
     */
    public static Map<String, Object> bizFinalize(String pageId, DynamicObject reviewTask) {
        // Success is the default. Every early return below reports success without running any
        // operation.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        String reviewSourceEntity = reviewTask.getString("reviewsourceentity");
        long reviewSourceId = reviewTask.getLong("reviewsourceid");
        // A task with no source id (0) or no source entity is not linked to a source bill, so
        // nothing is finalized.
        if (reviewSourceId == 0 || StringUtils.isEmpty(reviewSourceEntity)) {
            return result;
        }
        // Without a main contract attachment there is no file to hand over.
        DynamicObject attachment = getMainContract(reviewTask);
        if (attachment == null) {
            return result;
        }
        // 信息源单定稿
        OperateOption option = OperateOption.create();
        // Operation variables carry only strings, so the size is converted with String.valueOf
        // before it is passed.
        option.setVariableValue("filename", attachment.getString("name"));
        option.setVariableValue("filesize", String.valueOf(attachment.getInt("size")));
        option.setVariableValue("filetype", attachment.getString("type"));
        option.setVariableValue("filepath", ConAttachmentHelper.getAttachmentFieldRealPath(attachment));
        option.setVariableValue("pageid", pageId);
        option.setVariableValue("modiflevel", reviewTask.getString("modiflevel"));
        // Runs "bizfinalize" on the one source bill, passing the main contract file and the task's
        // modiflevel through the option.
        OperationResult operationResult = OperationServiceHelper.executeOperate("bizfinalize", reviewSourceEntity,
                new Object[]{reviewSourceId}, option);
        if (!operationResult.isSuccess()) {
            log.info("定稿失败：{}", operationResult.getMessage());
            // The first error message is shown. If the result has no error entries, a localized
            // default is used instead.
            String errorMessage = operationResult.getAllErrorInfo().stream().map(OperateInfo::getMessage).findFirst()
                    .orElseGet(() -> ResManager.loadKDString("定稿失败。", "ReviewTaskHelper_6", "conc-conbs"));
            result.put("success", Boolean.FALSE);
            result.put("message", errorMessage);
        }
        return result;
    }

    /**
     * 预审任务完成后信息源单更新合同文本
     *
     * @param pageId     页面标识
     * @param reviewTask 预审任务单据对象
     * @return 执行结果 {success:boolean, message:错误消息（可选）}
     */
    public static Map<String, Object> updateSrcFile(String pageId, DynamicObject reviewTask) {
        // Same flow as bizFinalize, but it runs "updatefile" and passes no modiflevel.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", Boolean.TRUE);
        String reviewSourceEntity = reviewTask.getString("reviewsourceentity");
        long reviewSourceId = reviewTask.getLong("reviewsourceid");
        // An unlinked task or a missing main contract returns success without touching the source
        // bill.
        if (reviewSourceId == 0 || StringUtils.isEmpty(reviewSourceEntity)) {
            return result;
        }
        DynamicObject attachment = getMainContract(reviewTask);
        if (attachment == null) {
            return result;
        }
        // 信息源单更新合同文本
        OperateOption option = OperateOption.create();
        option.setVariableValue("filename", attachment.getString("name"));
        option.setVariableValue("filesize", String.valueOf(attachment.getInt("size")));
        option.setVariableValue("filetype", attachment.getString("type"));
        option.setVariableValue("filepath", ConAttachmentHelper.getAttachmentFieldRealPath(attachment));
        option.setVariableValue("pageid", pageId);
        // Only the source bill named by reviewsourceentity and reviewsourceid receives the file
        // details.
        OperationResult operationResult = OperationServiceHelper.executeOperate("updatefile", reviewSourceEntity,
                new Object[]{reviewSourceId}, option);
        if (!operationResult.isSuccess()) {
            log.info("更新信息源单文件失败：{}", operationResult.getMessage());
            // The first error info message wins; otherwise a localized default is used.
            String errorMessage = operationResult.getAllErrorInfo().stream().map(OperateInfo::getMessage).findFirst()
                    .orElseGet(() -> ResManager.loadKDString("更新源单文本失败。", "ReviewTaskHelper_7", "conc-conbs"));
            result.put("success", Boolean.FALSE);
            result.put("message", errorMessage);
        }
        return result;
    }

    /**
     * 判断任务是否处于预审中的状态
     *
     * @param reviewStatus 预审状态
     * @return 是否处于预审中的状态
     */
    public static boolean isInProgress(Object reviewStatus) {
        // equals on the status value: null or a non-String value gives false.
        return ReviewTaskStatus.IN_PROGRESS.getValue().equals(reviewStatus);
    }

    /**
     * 判断任务是否不处于预审中的状态（状态为空时视为否）
     *
     * @param reviewStatus 预审状态
     * @return 是否不处于预审中的状态
     */
    public static boolean isNotInProgress(Object reviewStatus) {
        // The argument is cast to String, so a non-String value throws ClassCastException. Null or
        // empty gives false here too, so an empty status is neither in progress nor not in
        // progress.
        return StringUtils.isNotEmpty((String) reviewStatus) && !isInProgress(reviewStatus);
    }

    /**
     * 根据信息源单据 ID查询预审任务
     *
     * @param reviewSourceEntity 信息源单据标识
     * @param reviewSourceId     信息源单据 ID
     * @return 预审任务 ID列表，创建时间升序
     */
    public static List<Long> getReviewTaskIds(String reviewSourceEntity, Long reviewSourceId) {
        // Null arguments return an empty, mutable list rather than querying.
        List<Long> reviewTaskIds = new ArrayList<>();
        if (reviewSourceEntity == null || reviewSourceId == null) {
            return reviewTaskIds;
        }
        // Both the source id and the source entity must match, because ids of different source
        // entities can collide.
        QFilter filter = new QFilter("reviewsourceid", "=", reviewSourceId)
                .and("reviewsourceentity", "=", reviewSourceEntity);
        // The DataSet is closed by try-with-resources. Ordering by createtime gives the oldest
        // task first.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ReviewTaskHelper#getReviewTaskIds",
                "mscon_reviewtask", "id,reviewsourceentity,reviewsourceid",
                filter.toArray(), "createtime")) {
            for (Row row : dataSet) {
                reviewTaskIds.add(row.getLong("id"));
            }
        }
        return reviewTaskIds;
    }

    /**
     * 根据信息源单据 ID批量查询预审任务 ID
     *
     * @param reviewSourceEntity 信息源单据标识
     * @param reviewSourceIds    信息源单据 ID列表
     * @return key: 信息源单据 ID，value: 预审任务 ID列表，创建时间升序
     */
    public static Map<Long, List<Long>> getReviewTaskIds(String reviewSourceEntity, List<Long> reviewSourceIds) {
        // Empty input returns an immutable empty map. Source ids that have no task are absent from
        // the result rather than mapped to an empty list.
        if (reviewSourceIds == null || reviewSourceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Capacity is twice the input size, e.g. 10 source ids give 20, so the map seldom resizes.
        Map<Long, List<Long>> reviewTaskIdMap = new HashMap<>(reviewSourceIds.size() << 1);
        QFilter filter = new QFilter("reviewsourceid", "in", reviewSourceIds)
                .and("reviewsourceentity", "=", reviewSourceEntity);
        return getReviewTaskIds(reviewTaskIdMap, filter);
    }

    /**
     * 根据信息源单据 ID批量查询预审中状态的预审任务 ID
     *
     * @param reviewSourceEntity 信息源单据标识
     * @param reviewSourceIds    信息源单据 ID列表
     * @return key: 信息源单据 ID，value: 预审任务 ID列表，创建时间升序
     */
    public static Map<Long, List<Long>> getReviewingTaskIds(String reviewSourceEntity, List<Object> reviewSourceIds) {
        // Same as the batch lookup, but only tasks whose own reviewstatus is in progress are
        // returned.
        if (reviewSourceIds == null || reviewSourceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, List<Long>> reviewTaskIdMap = new HashMap<>(reviewSourceIds.size() << 1);
        QFilter filter = new QFilter("reviewsourceid", "in", reviewSourceIds)
                .and("reviewsourceentity", "=", reviewSourceEntity)
                .and("reviewstatus", "=", ReviewTaskStatus.IN_PROGRESS.getValue());
        return getReviewTaskIds(reviewTaskIdMap, filter);
    }

    /**
     * 获取预审人的预审部门，若预审人员中不存在则取预审人的主部门
     *
     * @param reviewTask 预审任务单据对象
     * @param reviewerId 预审人ID
     * @return 预审部门ID
     */
    public static Long getReviewerMainDept(DynamicObject reviewTask, Long reviewerId) {
        // Takes the dept of a reviewer row for this user, skipping rows with no dept. If none is
        // found, it falls back to the user's main organization.
        DynamicObjectCollection reviewerEntry = reviewTask.getDynamicObjectCollection("reviewerentry");
        DynamicObject dept = null;
        if (reviewerEntry != null) {
            // row.getLong returns a primitive, so the comparison unboxes reviewerId.
            dept = reviewerEntry.stream()
                    .filter(row -> row.getLong("reviewer_id") == reviewerId)
                    .map(row -> row.getDynamicObject("dept"))
                    .filter(Objects::nonNull)
                    .findAny()
                    .orElse(null);
        }
        return dept == null
                ? getReviewerMainDept(reviewerId)
                : (Long) dept.getPkValue();
    }

    /**
     * 获取预审人的主部门
     *
     * @param reviewerId 预审人ID
     * @return 预审人的主部门ID
     */
    public static Long getReviewerMainDept(Long reviewerId) {
        // Delegates to the user service's main organization lookup.
        return UserServiceHelper.getUserMainOrgId(reviewerId);
    }

    /**
     * 生成预审报告（临时地址，非最终持久化）
     *
     * @param reviewTask       预审任务单据对象
     * @param pageId           页面标识
     * @param printTplNumber   打印模板标识
     * @param fileType         生成文件类型（"pdf"、"xls"、"xlsx"）
     */
    public static void genTempReviewReport(DynamicObject reviewTask, String pageId, String printTplNumber, String fileType) {
        // Any type other than pdf, xls or xlsx, null included, falls back to pdf.
        if (!"pdf".equals(fileType) && !"xls".equals(fileType) && !"xlsx".equals(fileType)) {
            fileType = "pdf";
        }
        // The localized pattern puts the contract name first and the extension second, e.g.
        // conname "X" with pdf gives "X(预审报告).pdf".
        String fileName = String.format(ResManager.loadKDString("%1$s(预审报告).%2$s",
                "ReviewTaskHelper_8", "conc-conbs"), reviewTask.getString("conname"), fileType);
        // A null template number uses the default review task print template.
        String tplId = BosPrintServiceHelper.getTplIdByNum(printTplNumber == null
                ? PRINT_TEMPLATE_NUMBER : printTplNumber);
        PrintWork work = new PrintWork();
        // xlsx is exported with the "xls" export type, while the file name keeps the .xlsx
        // extension.
        work.setExpType("xlsx".equals(fileType) ? "xls" : fileType);
        work.setPageId(pageId);
        List<PrintTask> printTasks = new ArrayList<>();
        PrintTask printTask = new PrintTask();
        printTask.setTplId(tplId);
        // For a bill without a primary key value, the plain "id" property is tried before
        // printing.
        Object pkId = reviewTask.getPkValue();
        if (pkId == null && reviewTask.containsProperty("id")) {
            pkId = reviewTask.get("id");
        }
        printTask.setPkIds(Collections.singletonList(pkId));
        printTasks.add(printTask);
        work.setTaskList(printTasks);

        // Only the first attachment detail of the print result is used, since one task with one
        // template is printed.
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
        String path = prtAttach.getAttachDetail().get(0).getFilePath();
        try (InputStream inputStream = BosPrintServiceHelper.getFileInputStream(path)) {
            // available() may report 0 for this stream; the size is then recomputed below from the
            // cached copy.
            int size = inputStream.available();
            log.info("生成预审报告：size=" + size);
            // genTempUrl reads the stream into the temporary file cache. From here on, path is the
            // cache key, not the print file path.
            path = ConAttachmentHelper.genTempUrl(inputStream, fileName);
            if (size == 0) {
                // 无法直接获取流大小时，从临时文件缓存中读取实际大小
                try (InputStream tempInputStream = CacheFactory.getCommonCacheFactory()
                        .getTempFileCache().getInputStream(path)) {
                    // Reads the whole cached file to count its bytes, so this costs memory equal
                    // to the report size.
                    size = IOUtils.toByteArray(tempInputStream).length;
                }
            }
            // The temporary attachment is keyed on the task's pk and entity, with the final name,
            // size, type and cache path.
            DynamicObject attachment = ConAttachmentHelper.genTempAttachmentField("mscon_reviewtask",
                    (Long) pkId, pageId, "attachment", fileName, size, fileType, path);
            // A new "C" row is always appended; earlier report rows are not removed, and
            // existReviewReport only tells whether one exists.
            addAttachmentEntryRow(reviewTask, attachment, fileName, "C");
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取预审任务主合同附件链接
     *
     * @param reviewTask 预审任务单据对象
     * @return 预审任务主合同附件链接
     */
    public static String getMainContractUrl(DynamicObject reviewTask) {
        // Null when the task has no usable main contract attachment.
        DynamicObject contract = getMainContract(reviewTask);
        if (contract == null) {
            return null;
        }
        return contract.getString("url");
    }

    /**
     * 获取预审任务主合同附件
     *
     * @param reviewTask 预审任务单据对象
     * @return 预审任务主合同附件
     */
    public static DynamicObject getMainContract(DynamicObject reviewTask) {
        // A missing attachment entry means there is no main contract.
        DynamicObjectCollection attEntry = reviewTask.getDynamicObjectCollection("attentry");
        if (attEntry == null) {
            return null;
        }
        // Returns the first main-contract row whose attachment field has a base data object at
        // index 0. A flagged row with an empty attachment is skipped, and the scan goes on.
        for (DynamicObject row : attEntry) {
            if (row.getBoolean("ismaincon")) {
                DynamicObjectCollection attBaseData = row.getDynamicObjectCollection("attachment");
                if (attBaseData != null && !attBaseData.isEmpty()) {
                    DynamicObject baseData = attBaseData.get(0).getDynamicObject("fbasedataid");
                    if (baseData != null) {
                        return baseData;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断预审任务电子附件中是否存在预审报告
     *
     * @param reviewTask 预审任务单据对象
     * @return 是否存在预审报告
     */
    public static boolean existReviewReport(DynamicObject reviewTask) {
        // A report is any attachment row of type "C", the type genTempReviewReport writes.
        return getAttRow(reviewTask, "C") != null;
    }

    /**
     * 获取预审任务的主合同框架
     *
     * @param reviewTask 预审任务单据对象
     * @return 主合同框架ID
     */
    public static Long getModelContractId(DynamicObject reviewTask) {
        // Queries the source bill, so the source entity must have a modelcontract field; a null
        // result means an unlinked task or a missing source bill.
        String reviewSourceEntity = reviewTask.getString("reviewsourceentity");
        if (StringUtils.isEmpty(reviewSourceEntity)) {
            return null;
        }
        DynamicObject queryOne = QueryServiceHelper.queryOne(reviewSourceEntity, "id,modelcontract.id",
                new QFilter("id", QCP.equals, reviewTask.getLong("reviewsourceid")).toArray());
        if (queryOne == null) {
            return null;
        }
        return queryOne.getLong("modelcontract.id");
    }

    /**
     * 判断预审合同是否存在被修改的红线条款
     *
     * @param url             预审合同URL
     * @param modelContractId 主合同框架ID
     * @return 是否存在被修改的红线条款
     */
    public static Boolean isRedTermModify(String url, Long modelContractId) {
        // The model contract is loaded with only the red term entry fields that are read below.
        DynamicObject modelContractFromDb = BusinessDataServiceHelper.loadSingle(modelContractId,
                "mscon_modelcontract", "id,redtermentity.bookmark,redtermentity.redterm");
        DynamicObjectCollection redTermEntity = modelContractFromDb.getDynamicObjectCollection("redtermentity");
        // 全部红线条款内容记录信息列表
        List<Map<String, String>> redTermInfoList = new ArrayList<>();
        // Red terms with empty text are left out, so only terms with content are sent for
        // comparison.
        for (DynamicObject entry : redTermEntity) {
            String bookmark = entry.getString("bookmark");
            String redTerm = entry.getString("redterm");
            if (StringUtils.isNotEmpty(redTerm)) {
                Map<String, String> redTermInfo = new HashMap<>(4);
                redTermInfo.put("bookmark", bookmark);
                // The pattern is an escaped CR and the replacement an escaped LF, so each CR
                // becomes LF. For example "a\r\nb" becomes "a\n\nb".
                redTermInfo.put("content", redTerm.replaceAll("\\\r", "\\\n"));
                redTermInfoList.add(redTermInfo);
            }
        }
        // With no red term text there is nothing to compare, so no AI call is made.
        if (redTermInfoList.isEmpty()) {
            return Boolean.FALSE;
        }
        // Sends the URL and a JSON array of {bookmark, content} objects to the AI service, which
        // decides.
        return AIServiceHelper.isRedTermModify(url, JSON.toJSONString(redTermInfoList));
    }

    /**
     * 预审任务复制原附件到临时表附件字段中
     *
     * @param reviewTask              预审任务单据对象
     * @param sourceAttachment        原附件
     * @param newFileName             复制后的新文件名称
     * @param pageId                  页面标识
     * @param newAttachmentType       附件行类型
     */
    public static void copyTempAttachmentField(DynamicObject reviewTask, DynamicObject sourceAttachment,
                                               String newFileName, String pageId, String newAttachmentType) {
        // The temporary attachment is keyed on the task's entity name but on the source
        // attachment's pk. Size and type come from the source, and the file is copied into the
        // cache under the new name.
        DynamicObject newTempAttachment = ConAttachmentHelper.genTempAttachmentField(
                reviewTask.getDynamicObjectType().getName(), (Long) sourceAttachment.getPkValue(), pageId,
                "attachment", newFileName, sourceAttachment.getInt("size"),
                sourceAttachment.getString("type"),
                ConAttachmentHelper.copyToCache(newFileName, sourceAttachment.getString("url")));
        // A row is added only when a temporary attachment was created.
        if (newTempAttachment != null) {
            addAttachmentEntryRow(reviewTask, newTempAttachment, newFileName, newAttachmentType);
        }
    }

    /**
     * 获取默认预审方案
     *
     * @param conTypeId 合同类型ID
     * @param deptId    发起部门ID
     * @param userId    发起人ID
     * @return 默认预审方案ID
     */
    public static Long getDefaultReviewSettingsId(Long conTypeId, Long deptId, Long userId) {
        // Contract type and department are required; userId may be null and then only settings
        // without a promoter can match.
        if (conTypeId == null || deptId == null) {
            return null;
        }
        // 预审方案基础信息查询过滤器
        QFilter selfDeptFilter = new QFilter("dept", QCP.equals, deptId)
                .and("enable", QCP.equals, "1");
        // Selecting an entry field can make one settings record appear as several rows, one per
        // applied contract type. That is why a single type id is compared per row.
        String selectProperties = "id,number,enable,dept.id,dept.number,promoter.id,applytypeentry.entrycontype.id," +
                "suitalltype,isapplysubdept";
        DynamicObjectCollection selfDeptQueryData = QueryServiceHelper.query("mscon_rerviewsettings",
                selectProperties, selfDeptFilter.toArray());
        // Settings owned by the department itself take priority over any inherited from above.
        Long defaultReviewSettingsId = getDefaultReviewSettingsId(selfDeptQueryData, conTypeId, userId);
        if (defaultReviewSettingsId != null) {
            return defaultReviewSettingsId;
        }
        // The list runs from the top of the tree down to the direct parent, and leaves the
        // department itself out.
        List<String> parentDeptNumbers = getParentDeptNumbers(deptId);
        if (parentDeptNumbers.isEmpty()) {
            return null;
        }
        // Parent settings apply only when they are enabled and flagged to apply to
        // sub-departments.
        QFilter applySubDeptFilter = new QFilter("dept.number", QCP.in, parentDeptNumbers)
                .and("isapplysubdept", QCP.equals, "1")
                .and("enable", QCP.equals, "1");
        DynamicObjectCollection applySubDeptQueryData = QueryServiceHelper.query("mscon_rerviewsettings",
                selectProperties, applySubDeptFilter.toArray());
        if (applySubDeptQueryData == null || applySubDeptQueryData.isEmpty()) {
            return null;
        }
        // Groups rows by owning department number so each ancestor can be checked on its own.
        Map<String, List<DynamicObject>> numberQueryDataMap = applySubDeptQueryData.stream()
                .collect(Collectors.groupingBy(row -> row.getString("dept.number")));
        // Iterating from the end checks the nearest ancestor first. For longnumber "A!B!C" and
        // department C, B is tried before A.
        for (int i = parentDeptNumbers.size() - 1; i >= 0; i--) {
            defaultReviewSettingsId = getDefaultReviewSettingsId(numberQueryDataMap.get(parentDeptNumbers.get(i)),
                    conTypeId, userId);
            if (defaultReviewSettingsId != null) {
                break;
            }
        }
        return defaultReviewSettingsId;
    }

    /**
     * 根据预审方案获取默认预审人（含预审部门）
     *
     * @param reviewSettingsId 预审方案ID
     * @return 默认预审人（含预审部门）
     */
    public static List<Map<String, Long>> getDefaultReviewers(long reviewSettingsId) {
        // One map is built per reviewer entry row of the settings record, each holding the
        // reviewer id and the dept id.
        QFilter filter = new QFilter("id",QCP.equals, reviewSettingsId);
        DynamicObjectCollection queryData = QueryServiceHelper.query("mscon_rerviewsettings",
                "id,reviewerentry.reviewer.id,reviewerentry.entrydept.id",
                filter.toArray());
        // A null query result yields an immutable empty list.
        if (queryData == null) {
            return Collections.emptyList();
        }
        List<Map<String, Long>> reviewerInfoList = new ArrayList<>(queryData.size());
        for (DynamicObject row : queryData) {
            Map<String, Long> reviewerInfo = new HashMap<>(4);
            reviewerInfo.put("reviewer", row.getLong("reviewerentry.reviewer.id"));
            reviewerInfo.put("dept", row.getLong("reviewerentry.entrydept.id"));
            reviewerInfoList.add(reviewerInfo);
        }
        return reviewerInfoList;
    }

    /**
     * Renames the keys for the print template: group→termtype, name→termname, result→termresult.
     * The level key is dropped.
     */
    public static  List<Map<String, Object>> getAiCheckNewResult(DynamicObject reviewTask) {
        List<Map<String, Object>> newResult = getAiCheckResult(reviewTask);
        if (newResult == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> printData = new ArrayList<>(newResult.size());
        for (Map<String, Object> result : newResult) {
            Map<String, Object> printMap = new HashMap<>(8);
            printMap.put("termtype", result.get("group"));
            printMap.put("termname", result.get("name"));
            printMap.put("termresult", result.get("result"));
            printData.add(printMap);
        }
        return printData;
    }

    private static  List<Map<String, Object>> getAiCheckResult(DynamicObject reviewTask) {
        // Matches the examine record whose source bill is this task and whose source entity is the
        // review task entity.
        QFilter id = new QFilter("examsrcbillid", "=", reviewTask.getLong("id"));
        QFilter entity = new QFilter("examsrcentity.number", "=", "mscon_reviewtask");
        DynamicObject record = BusinessDataServiceHelper.loadSingle("mscon_examinerecord", new QFilter[]{id,entity});
        List<Map<String, Object>> list = new ArrayList<>(16);
        if (record != null) {
            DynamicObjectCollection examineentry = record.getDynamicObjectCollection("examineentry");

            Map<String, List<Map<String, Object>>> groupDatas = new HashMap<>();

            // Entry rows missing either the result JSON or the item JSON are skipped.
            for (DynamicObject row: examineentry) {
                String inspectdata_tag = row.getString("inspectdata_tag");
                String iteminfo_tag = row.getString("iteminfo_tag");
                if (StringUtils.isNotEmpty(inspectdata_tag) && StringUtils.isNotEmpty(iteminfo_tag)) {
                    Map<String, Object> resultData = SerializationUtils.fromJsonString(inspectdata_tag, Map.class);
                    InspectItem item = InspectSchemaHelper.fromJsonString(iteminfo_tag);
                    if (resultData != null && item != null) {
                        // A status of "error" adds nothing; any other status goes through
                        // conversion.
                        String status = (String) resultData.get("status");
                        if ("error".equals(status)) {// 异常审查，不导出信息
                        } else {
                            String inspectTool = item.getInspectTool().getValue();
                            String group=  item.getGroupName();
                            // Rows are grouped by the item's group name, with a list created on
                            // first sight.
                            List<Map<String, Object>> datas = groupDatas.computeIfAbsent(group, l -> new ArrayList<>());
                            String level = item.getLevel().getValue();
                            List<InspectItemVo> llmInspectItemVos=null;
                            // The inspect tool picks the converter. An unlisted tool leaves the
                            // list null, so that item adds no rows.
                            switch (inspectTool) {
                                case "llm":
                                    llmInspectItemVos = InspectFormHelper.convertLLMResults(resultData, item);
                                    break;
                                case "clause":
                                    llmInspectItemVos = InspectFormHelper.convertClauseResults(resultData, item);
                                    break;
                                case "subject":
                                    llmInspectItemVos = InspectFormHelper.convertCompanyResults(resultData, item);
                                    break;
                                case "sensitive":
                                    llmInspectItemVos = InspectFormHelper.convertSensitiveResults(resultData, item);
                                    break;
                                case "custom":
                                    llmInspectItemVos = InspectFormHelper.convertCustomResults(resultData, item);
                                    break;
                            }
                            if ( llmInspectItemVos != null && llmInspectItemVos.size() > 0) {
                                for (InspectItemVo inspectItemVo : llmInspectItemVos) {
                                    String title = inspectItemVo.getTitle();
                                    Map<String, Object> rowInfo = new HashMap<>();
                                    // Each converted item gives one row with a localized pass text
                                    // only when its own status is "success"; every other status
                                    // shows as failed.
                                    rowInfo.put("result", "success".equals(inspectItemVo.getStatus()) ? ResManager.loadKDString("通过", "ReviewTaskHelper_9", "conc-conbs") : ResManager.loadKDString("未通过", "ReviewTaskHelper_10", "conc-conbs"));
                                    rowInfo.put("name", title);
                                    rowInfo.put("group", group);
                                    // The item's level is attached only when the overall result
                                    // status is "fail".
                                    if("fail".equals(status)){
                                        rowInfo.put("level", level);
                                    }
                                    datas.add(rowInfo);
                                }
                            }
                        }
                    }
                }
            }

            // HashMap iteration gives no fixed group order, though rows keep their entry order
            // within each group.
            for (Map.Entry<String, List<Map<String, Object>>> entry : groupDatas.entrySet()) {
                List<Map<String, Object>> value = entry.getValue();
                list.addAll(value);
            }
        }
        return list;
    }

    /**
     * 向预审任务电子附件添加行记录
     *
     * @param reviewTask      预审任务对象
     * @param attachment      添加的附件
     * @param attachmentName  添加的附件名称
     * @param attachmentType  添加的附件类型 预审报告："C"
     */
    private static void addAttachmentEntryRow(DynamicObject reviewTask, DynamicObject attachment,
                                             String attachmentName ,String attachmentType) {
        // attentry must be present: a null entry throws here. Rows are always added as non-main
        // attachments.
        DynamicObjectCollection attEntry = reviewTask.getDynamicObjectCollection("attentry");
        DynamicObject newRow = attEntry.addNew();
        newRow.set("attachmentname", attachmentName);
        newRow.set("ismaincon", Boolean.FALSE);
        newRow.set("attachmenttype", attachmentType);
        // The uploader is the current request's user, not the owner of the attached file.
        newRow.set("uploader_id", RequestContext.get().getCurrUserId());
        newRow.set("uploadtime", new java.util.Date());
        // addNew has already put the new row in the collection, so its own seq value as it stands
        // after addNew also takes part in the max.
        newRow.set("seq", getNewSeq(attEntry));
        DynamicObjectCollection attachments = newRow.getDynamicObjectCollection("attachment");
        DynamicObject att = attachments.addNew();
        // The attachment becomes the base data of the first element of the row's attachment field,
        // the slot getMainContract reads.
        att.set("fbasedataid", attachment);
    }

    /**
     * 获取预审任务电子附件指定类型的附件分录行
     *
     * @param reviewTask     预审任务单据对象
     * @param attachmentType 获取附件行类型 预审报告："C"
     * @return 预审任务电子附件指定类型的附件分录行
     */
    private static DynamicObject getAttRow(DynamicObject reviewTask, String attachmentType) {
        // Returns the first row of the given type; attachmentType must not be null.
        DynamicObjectCollection attEntry = reviewTask.getDynamicObjectCollection("attentry");
        if (attEntry == null) {
            return null;
        }
        for (DynamicObject row : attEntry) {
            if (attachmentType.equals(row.getString("attachmenttype"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 获取预审任务电子附件新增行序号
     *
     * @param entry 预审任务电子附件分录
     * @return seq序号（当前最大序号+1，无数据时为0）
     */
    private static int getNewSeq(DynamicObjectCollection entry) {
        // Gives max seq + 1: seqs 0, 3, 1 give 4, and an empty collection gives -1 + 1 = 0.
        if (entry != null) {
            return entry.stream().map(row -> row.getInt("seq")).reduce(Integer::max).orElse(-1) + 1;
        }
        // A null entry also gives 0.
        return 0;
    }

    /**
     * 根据筛选条件查询预审任务，并按创建时间排序
     *
     * @param reviewTaskIdMap 预审任务ID结果集
     * @param filter          筛选条件
     * @return 预审任务ID结果集
     */
    private static Map<Long, List<Long>> getReviewTaskIds(Map<Long, List<Long>> reviewTaskIdMap, QFilter filter) {
        // Fills the map passed in and returns that same instance. Each source id's list keeps
        // createtime order because rows arrive sorted.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ReviewTaskHelper#getReviewTaskIds",
                "mscon_reviewtask", "id,reviewsourceentity,reviewsourceid",
                filter.toArray(), "createtime")) {
            for (Row row : dataSet) {
                reviewTaskIdMap.computeIfAbsent(row.getLong("reviewsourceid"),
                        key -> new ArrayList<>()).add(row.getLong("id"));
            }
        }
        return reviewTaskIdMap;
    }

    /**
     * 根据筛选条件，从预审方案中获取指定用户发起指定合同类型的默认预审方案
     *
     * @param queryData 预审方案信息
     * @param conTypeId 合同类型ID
     * @param userId      指定用户ID
     * @return 默认预审方案ID
     */
    private static Long getDefaultReviewSettingsId(List<DynamicObject> queryData, Long conTypeId, Long userId) {
        // Four tiers, first match wins. A type-specific record with this promoter returns at once.
        // Next comes a type-specific record with no promoter, where the last one seen wins. Then
        // an all-types record with this promoter, then an all-types record with no promoter.
        // Records promoted by another user are never chosen.
        if (queryData == null || queryData.isEmpty()) {
            return null;
        }
        Long defaultReviewSettingsId = null;
        for (DynamicObject row : queryData) {
            if (row.getBoolean("suitalltype")) {
                continue;
            }
            long queryUserId = row.getLong("promoter.id");
            long queryConTypeId = row.getLong("applytypeentry.entrycontype.id");
            // userId.equals boxes the long promoter id. A null conTypeId would throw, which is why
            // the public caller requires it.
            if (userId != null && userId.equals(queryUserId) && conTypeId.equals(queryConTypeId)) {
                return row.getLong("id");
            } else if (queryUserId == 0 && conTypeId.equals(queryConTypeId)) {
                defaultReviewSettingsId = row.getLong("id");
            }
        }
        if (defaultReviewSettingsId != null) {
            return defaultReviewSettingsId;
        }
        // Reached only when no type-specific record matched; now only all-types records are
        // considered.
        for (DynamicObject row : queryData) {
            if (!row.getBoolean("suitalltype")) {
                continue;
            }
            long queryUserId = row.getLong("promoter.id");
            if (userId != null && userId.equals(queryUserId)) {
                return row.getLong("id");
            } else if (queryUserId == 0) {
                defaultReviewSettingsId = row.getLong("id");
            }
        }
        return defaultReviewSettingsId;
    }

    /**
     * 根据部门ID获取编码为"01"的组织视图中配置的上层部门编码（过滤自身）
     *
     * @param deptId 部门ID
     * @return 上层部门编码
     */
    private static List<String> getParentDeptNumbers(Long deptId) {
        // The organization view schema numbered "01" is read from cache and used as the tree to
        // walk.
        QFilter viewSchemaFilter = new QFilter("number", QCP.equals, "01");
        DynamicObject viewSchema = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema",
                "id", viewSchemaFilter.toArray());
        if (viewSchema == null) {
            return Collections.emptyList();
        }
        // Finds the department's position in that view; a department absent from it has no
        // parents.
        QFilter filter = new QFilter("view", QCP.equals, viewSchema.getPkValue())
                .and("org", QCP.equals, deptId);
        DynamicObject orgStructure = QueryServiceHelper.queryOne("bos_org_structure", "org,longnumber",
                filter.toArray());
        if (orgStructure == null) {
            return Collections.emptyList();
        }
        String longNumber = orgStructure.getString("longnumber");
        if (StringUtils.isEmpty(longNumber)) {
            return Collections.emptyList();
        }
        // longnumber joins the numbers from the top down with "!". The last segment is the
        // department itself and is dropped. For "A!B!C" this gives [A, B].
        String[] split = longNumber.split("!");
        // A single segment means a top-level department, which has no parents.
        if (split.length <= 1) {
            return Collections.emptyList();
        }
        return Arrays.asList(split).subList(0, split.length - 1);
    }

    /**
     * Reads the local time in the JVM default zone; a time that falls in a daylight-saving gap is
     * moved forward by atZone.
     */
    private static Date localDateTimeToDate(LocalDateTime localDateTime) {
        return Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

}
