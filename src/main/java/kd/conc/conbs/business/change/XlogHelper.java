/*
 * Compares, formats, reads and prunes change-log records for bills, keyed by source bill id
 * (srcbillid) and optionally clone bill id (xbillid). compareField decides whether an old and a
 * new field value differ, and displayFieldValue renders a value as text; getTransString escapes
 * pipes in every rendered value. The query methods read log entry rows ordered by id descending,
 * so the newest log comes first. getLatestVersion feeds getXLogsById when only the latest version
 * is wanted. The two getEntryIdSeqMap methods reload the bill, collect its logged field keys,
 * build a level tree with getLevelFields and walk it recursively to number logged entry rows;
 * deleteFirstVerLogs removes version-0 log entries whose row and field pair appears in only one
 * changed log entry.
 */
package kd.conc.conbs.business.change;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.business.change.pojo.LevelFieldsInfo;
import kd.conc.conbs.business.change.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;

/**
 * Stateless helper made only of static methods; each query opens its own DataSet and closes it in
 * a finally block, even when reading a row throws.
 */
public class XlogHelper {

    /**
     * 克隆变更日志中的字段值比较 由于value的类型不同，故无法用一个对象储存。需要进行个性化处理
     * 比较克隆字段值变更日志旧字段值和现字段值是否相同 相同返回true 否则返回false
     *
     * @param srcField
     *            克隆字段值:旧字段值
     * @param newField
     *            克隆字段值:新字段值
     */
    public static boolean compareField(Object srcField, Object newField) {
        // Two nulls match; a single null falls through to the equals checks below, which then
        // return false.
        if (srcField == null && newField == null) {
            return true;
        }
        // Two empty multilingual values count as equal, so a field left blank in every language
        // compares as unchanged.
        if ((srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty())
            && (newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty())) {
            return true;
        }
        // 判断数值相等（100=100.0=100.00）
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal
            && ((BigDecimal)srcField).compareTo((BigDecimal)newField) == 0){
            return true;
        }
        // fixfield
        if (srcField instanceof DynamicObject && newField instanceof DynamicObject
            && ((DynamicObject)srcField).getPkValue().equals(((DynamicObject)newField).getPkValue())){
            return true;
        }
        //flexField
        if (srcField instanceof DynamicObjectCollection && newField instanceof MulBasedataDynamicObjectCollection){
            DynamicObjectCollection srcCollection = (DynamicObjectCollection)srcField;
            DynamicObjectCollection newCollection = (DynamicObjectCollection)newField;
            Set<Object> srcPKSet = new HashSet<>(16);
            Set<Object> newPKSet = new HashSet<>(16);
            for (DynamicObject row : srcCollection){
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if (value != null){
                    srcPKSet.add(value.getPkValue());
                }
            }
            for (DynamicObject row : newCollection){
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if (value != null){
                    newPKSet.add(value.getPkValue());
                }
            }
            // Equal size plus containment in both directions proves the sets are equal; if they
            // differ, the method falls through to the equals checks rather than returning false.
            if (newPKSet.size() == srcPKSet.size() && newPKSet.containsAll(srcPKSet) && srcPKSet.containsAll(newPKSet)) {
                return true;
            }
        }
        // Checked in both directions because either side may be null and equals need not be
        // symmetric across types.
        if (newField != null && newField.equals(srcField)) {
            return true;
        }
        if (srcField != null && srcField.equals(newField)) {
            return true;
        }
        // Last resort compares the text forms, so values of different types with the same text
        // match; for example Integer 5 and Long 5 are not equal, but both print "5" and return
        // true here.
        if (srcField != null && newField != null) {
            String srcFieldStr = srcField.toString();
            String newFieldStr = newField.toString();
            if (srcFieldStr == null && newFieldStr == null) {
                return true;
            }
            if (srcFieldStr != null && srcFieldStr.equals(newFieldStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 格式化变更日志中的字段值(直接显示单据中的相关内容)
     *
     * @param newField
     *            克隆字段值:新字段值
     * @param newdp
     *            克隆字段:字段对象
     */
    public static String displayFieldValue(Object newField, DynamicProperty newdp) {

        // A null value is shown as an empty string, never as "null".
        if (newField == null) {
            return "";
        }
        // 将所有数字类型的转化为字符串类型
        if (newField instanceof BigDecimal) {
            BigDecimal decimalValue = ((BigDecimal)newField);
            // Trailing zeros are stripped and plain notation is kept, so 100.00 becomes 1E+2
            // internally but prints as "100", and 1.50 prints as "1.5".
            return decimalValue.stripTrailingZeros().toPlainString();
        }
        // 将所有日期类型的转化为字符串类型
        if (newField instanceof Date) {
            Date dateValue = ((Date)newField);
            // The date pattern comes from the current user's format settings; a new
            // SimpleDateFormat per call means no formatter instance is shared between threads.
            String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
            final SimpleDateFormat df = new SimpleDateFormat(format);
            return df.format(dateValue);
        }
        // 将所有布尔类型（是/否）的转化为字符串类型
        if (newField instanceof Boolean) {
            Boolean boolValue = (Boolean)newField;
            // Booleans render as localized resource strings instead of true or false.
            return boolValue ? ResManager.loadKDString("是", "XlogHelper_0", "conc-conbs", new Object[0]) : ResManager.loadKDString("否", "XlogHelper_1", "conc-conbs", new Object[0]);
        }
        // FlexProp is tested inside the BasedataProp branch, so flex values use their toString
        // while other base data uses the property's display value. A DynamicObject under any other
        // property type falls through to the final toString.
        if (newField instanceof DynamicObject) {//FixFiled
            DynamicObject dyo = (DynamicObject)newField;
            if (newdp instanceof BasedataProp) {
                if (newdp instanceof FlexProp) {
                        return getTransString(dyo.toString());
                }
                BasedataProp bdProp = (BasedataProp)newdp;
                return getTransString( bdProp.getDisplayValue(newField));
            }
            if (newdp instanceof RefBillProp) {
                RefBillProp bdProp = (RefBillProp)newdp;
                return getTransString(bdProp.getDisplayValue(newField));
            }
        }
        else if (newField instanceof DynamicObjectCollection) {
            DynamicObjectCollection dyoCol = (DynamicObjectCollection)newField;
            // An empty collection shows as "", whatever its property type.
            if (dyoCol.isEmpty()) {
                return "";
            }
            if (newdp instanceof MulBasedataProp) {
                // AttachmentProp is tested inside the MulBasedataProp branch, so attachments get
                // their own display value before the generic multi-base-data one.
                if (newdp instanceof AttachmentProp) {
                    AttachmentProp panel = (AttachmentProp)newdp;
                    return getTransString( panel.getDisplayValue(newField));
                }
                MulBasedataProp mulbdPro = (MulBasedataProp)newdp;
                return getTransString(mulbdPro.getDisplayValue(newField));
            }
            // Collections whose property is not multi-base-data are rendered by their toString.
            return getTransString( newField.toString());
        }
        else if (newdp instanceof MulComboProp) {
            MulComboProp cbPros = (MulComboProp)newdp;
            return getTransString( cbPros.getItemByName((String)newField));
        }
        else if (newdp instanceof ComboProp) {
            ComboProp cbPro = (ComboProp)newdp;
            List<ValueMapItem> cbItems = cbPro.getComboItems();
            for (int i = 0; i < cbItems.size(); i++) {
                if (cbItems.get(i) != null) {
                    ValueMapItem cbitem = cbItems.get(i);
                    if (newField.equals(cbitem.getValue())) {
                        return getTransString( cbitem.getName().toString());
                    }
                }
            }
        }
        else {
            // A multilingual value with no text in the current locale shows as "", not as the
            // object's toString.
            if(newField instanceof OrmLocaleValue){
                String localeValue = ((OrmLocaleValue)newField).getLocaleValue();
                if(localeValue == null){
                    return "";
                }
            }
        }
        // Fallback for every case not returned above, including unmatched combos and plain strings
        // or numbers of other types.
        return getTransString( newField.toString());
    }

    /**
     * 克隆字段值的变更日志中可能存在|，需要进行转换
     * @param value 原字段值
     * @return 转化后的字符串
     */
    public static String getTransString(String value) {
        if(StringUtils.isNotEmpty(value)) {
            // A pipe is replaced by its HTML character reference, so "a|b" becomes "a&#124;b".
            // Null and empty input both become "".
            if(value.contains("|")) {
                // The pipe is escaped in the regex because a bare | means alternation.
                value = value.replaceAll("\\|", "&#124;");
            }
        }else{
            // 空值统一转为空字符串
            value = "";
        }
        return value;
    }


    /**
     * 获取最新版本号
     * @param srcId 原单ID
     * @param XBillLogEntityKe 克隆单变更日志实体Key
     * @return key:srcbillversion-最新版本号, isNewVersion-是否为新版本
     */
    public static Map<String, Object> getLatestVersion(Object srcId, String XBillLogEntityKe) {
        // With no clone id, the latest log is looked up across all clone bills of the source bill.
        return getLatestVersion(srcId, null, XBillLogEntityKe);
    }

    /**
     * 获取最新版本号
     * @param srcId 原单ID
     * @param xId 克隆单ID
     * @param XBillLogEntityKe 克隆单变更日志实体Key
     * @return key:srcbillversion-最新版本号, isNewVersion-是否为新版本
     */
    public static Map<String, Object> getLatestVersion(Object srcId,Object xId, String XBillLogEntityKe) {
        Map<String, Object> resMap = new HashMap<>(4);
        // Defaults apply when no log exists: the version stays 0 and isNewVersion stays true.
        Boolean isNewVersion = Boolean.TRUE;
        QFilter q1= new QFilter("srcbillid", "=", srcId);
        if(xId!=null){
            QFilter q2= new QFilter("xbillid", "=", xId);
            q1.and(q2);
        }
        // Sorting by id descending with a limit of 1 takes the log with the highest id as the
        // latest.
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), XBillLogEntityKe,
                "id,srcbillversion,changestatus ", new QFilter[]{q1}, "id desc", 1);
        int version = 0;
        try {
            if (ds != null && ds.hasNext()) {
                try {
                    Row row = ds.next();
                    // 最新版本处于修订中、变更中或提交状态时，不算新版本
                    String status = row.getString("changestatus");
                    // A latest log that is still being revised, being changed or submitted is not
                    // a finished version, so isNewVersion becomes false; the version number is
                    // still returned.
                    if(BizChangeStatusEnum.REVISING.getValue().equals(status) ||
                            BizChangeStatusEnum.CHANGING.getValue().equals(status) ||
                            BizChangeStatusEnum.SUBMIT.getValue().equals(status)){
                        isNewVersion = Boolean.FALSE;
                    }
                    // Assigning a null or unreadable version to an int throws, and any exception
                    // in this block is rethrown as a KDBizException with a localized message.
                    version = row.getInteger("srcbillversion");
                } catch (Exception e) {
                    throw new KDBizException(
                        ResManager.loadKDString("“版本号”字段格式不正确，请修改。", "XlogHelper_2", "conc-conbs",
                            new Object[0]));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        resMap.put("srcbillversion", version);
        resMap.put("isNewVersion", isNewVersion);
        return resMap;
    }

    /**
     * 根据源单id获取源单变更跟踪日志map
     *
     * @param srcId 源单id
     * @return 源单变更跟踪日志map key为字段名fieldkey或父行id与分录key的组合，value为LogEntryInfo组成的列表
     */
    public static Map<String, List<LogEntryInfo>> getXLogsById(Object srcId, String xlogEntityId, Boolean isLatest) {
        return getXLogsById(srcId, null, xlogEntityId, isLatest);
    }
    /**
     * 根据源单id获取源单变更跟踪日志map
     *
     * @param srcId 源单id
     * @param xlogEntityId 变更跟踪实体id
     * @return 源单变更跟踪日志map key为字段名fieldkey或父行id与分录key的组合，value为LogEntryInfo组成的列表
     */
    public static Map<String, List<LogEntryInfo>> getXBillLogsById(Object srcId, Object xId, String xlogEntityId){
        // Passing a clone id means isLatest is never consulted, since the version filter only
        // applies when xId is null.
        return getXLogsById(srcId, xId,xlogEntityId, null);
    }

    /**
     * 根据源单id获取源单变更跟踪日志map
     *
     * @param srcId 源单id
     * @param isLatest 是否获取最新版本的日志
     * @return 源单变更跟踪日志map key为字段名fieldkey或父行id与分录key的组合，value为LogEntryInfo组成的列表
     */
    public static Map<String, List<LogEntryInfo>> getXLogsById(Object srcId, Object xId, String xlogEntityId, Boolean isLatest) {
        QFilter q = new QFilter("srcbillid", "=", srcId);
        if(xId!=null){
            QFilter q1= new QFilter("xbillid", "=", xId);
            q.and(q1);
        }
        else if (Boolean.TRUE.equals(isLatest)) {
            // 获取最新版本的变更日志
            Map<String, Object> latestVersion = getLatestVersion(srcId, xlogEntityId);

            if(latestVersion != null){
                // 获取最新版本
                Integer version = (Integer)latestVersion.get("srcbillversion");
                QFilter q1 = new QFilter("srcbillversion", "=", version);
                q.and(q1);
            }
        }
        // Insertion order is kept, so keys appear in the order first met among rows sorted newest
        // first, and each list is also newest first.
        Map<String, List<LogEntryInfo>> alllog = new LinkedHashMap<>(8);
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, getXlogSelectFields(),
            new QFilter[] {q}, "id desc");
        try {
            if (ds != null) {
                for (Row row : ds) {
                    // Stored versions are zero-based; the displayed version adds 1, so a stored 0
                    // is shown as "1".
                    LogEntryInfo logInfo = new LogEntryInfo(row.getString("rowid"), row.getString("parentid"),
                        row.getString("entrykey"), row.getString("fieldkey"), row.getString("beforevalue"),
                        row.getString("aftervalue"), row.getString("changetype"), String.valueOf(row.getInteger("srcbillversion") + 1));// 显示版本号为srcbillversion+1
                    // Rows whose parentid is "0" are grouped by fieldkey alone and dropped when
                    // fieldkey is null. Other rows are grouped by parentid concatenated with
                    // entryKey, for example "123" and "entryentity" give "123entryentity"; a null
                    // part is concatenated as the text "null".
                    if ("0".equals(logInfo.getParentid())) {
                        if (logInfo.getFieldkey() != null) {
                            List<LogEntryInfo> logEntryInfos = alllog.computeIfAbsent(logInfo.getFieldkey(), k -> new ArrayList<>());
                            logEntryInfos.add(logInfo);
                        }
                    } else {
                        if (logInfo.getParentid() != null || logInfo.getEntryKey() != null) {
                            List<LogEntryInfo> logEntryInfos = alllog.computeIfAbsent((logInfo.getParentid() + logInfo.getEntryKey()), k -> new ArrayList<>());
                            logEntryInfos.add(logInfo);
                        }
                    }

                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return alllog;
    }

    /**
     * 获取所有的已经变更过的字段
     *
     * @param id 源单id
     * @return 变更过的字段列表
     */

    public static LinkedHashSet<String> getAllLogFields(Object id, String xlogEntityId) {
        // Filters by source bill only, so field keys from every version and every clone bill are
        // collected.
        QFilter q = new QFilter("srcbillid", "=", id);
        // The linked set drops duplicate keys and keeps newest-first order; blank keys are skipped
        // below.
        LinkedHashSet<String> fields = new LinkedHashSet<>(8);
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.fieldkey fieldkey",
            new QFilter[] {q}, "id desc");
        try {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                        fields.add(row.getString("fieldkey"));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return fields;
    }

    /**
     * 获取所有的字段树
     *
     * @param entityId 主实体id
     * @param canLogFields 运行时的所有变更类型的字段
     * @return 主实体的字段树
     */
    public static LevelFieldsInfo getLevelFields(String entityId, Set<String> canLogFields) {
        // key为当前字段的父实体的名字parentName，value为parentName下面的所有变更字段
        Map<String, LevelFieldsInfo> levelMap = new HashMap<>(8);
        LevelFieldsInfo levelFields = new LevelFieldsInfo();
        // A null or empty field set yields an empty tree rather than an error.
        if (canLogFields == null || canLogFields.size() == 0) {
            return levelFields;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        for (String field : canLogFields) {
            // Field keys that do not resolve on this entity are skipped, so stale keys in the logs
            // are ignored.
            if (StringUtils.isNotBlank(field)&&mainEntityType.findProperty(field) != null) {
                IDataEntityProperty property = mainEntityType.findProperty(field);
                // The parent is the entity type that owns the property; one LevelFieldsInfo per
                // entity name collects all logged fields of that entity.
                IDataEntityType parent = property.getParent();
                if (parent != null) {
                    LevelFieldsInfo level = levelMap.computeIfAbsent(parent.getName(), k -> new LevelFieldsInfo());
                    if (level.getCurrentApKey() == null) {
                        level.setCurrentApKey(parent.getName());
                    }
                    // 所属实体还有上级实体时，记录上级实体key
                    if (parent.getParent() != null && level.getParentApKey() == null) {
                        level.setParentApKey(parent.getParent().getName());
                    }
                    level.getFields().add(field);
                    // 当前字段有父实体，一直迭代找到所有的实体
                    while (parent.getParent() != null && levelMap.get(parent.getParent().getName()) == null) {
                        // 父实体
                        parent = parent.getParent();
                        LevelFieldsInfo parentLevel = levelMap.computeIfAbsent(parent.getName(), k -> new LevelFieldsInfo());
                        // 实体名字
                        parentLevel.setCurrentApKey(parent.getName());
                        if (parent.getParent() != null && parentLevel.getParentApKey() == null) {
                            parentLevel.setParentApKey(parent.getParent().getName());
                        }

                    }
                }

            }
        }
        // Children are linked only after every level exists, so the order of canLogFields does not
        // matter. For example, field qty in entry "e" of bill "b" gives levels b and e, with e's
        // parent key b, and e is added to b's next levels.
        for (LevelFieldsInfo level : levelMap.values()) {

            String parentKey = level.getParentApKey();
            if (parentKey != null) {
                LevelFieldsInfo parentLevel = levelMap.get(parentKey);
                parentLevel.getNextLeves().add(level);
            }
        }

        // The root is the level named after the main entity. When none of the given fields
        // resolves on this entity, an empty LevelFieldsInfo is returned, as for an empty or null
        // field set.
        LevelFieldsInfo root = levelMap.get(entityId);
        return root != null ? root : levelFields;
    }

    /**
     * 一级子实体的所有的id与循环变量的映射关系(比如人员实体共同工作经历对应1，2，3)
     *
     * @param bill 单据对象
     * @return 所有的子实体id与循环变量的映射关系
     */
    public static Map<String, Integer> getEntryIdSeqMap(DynamicObject bill) {
        // A null bill gives null here, unlike the XBill variant, which returns an empty map.
        if (bill == null) {
            return null;
        }
        // The bill is reloaded by primary key so all of its entry collections are populated before
        // the walk.
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
        // 所有要变更记录的字段
        LinkedHashSet<String> allFields = getAllLogFields(bill.getPkValue(), "conbs_changelog");
        // 变更字段的树结构
        LevelFieldsInfo levelFields = getLevelFields(bill.getDataEntityType().getName(), allFields);
        // Collects the row ids mentioned by any log entry of this source bill; only rows in this
        // set are numbered.
        QFilter q = new QFilter("srcbillid", "=", bill.getPkValue());
        Set<String> rowids = new HashSet<>(8);
        // 查询出所有的相关的子实体rowid
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), "conbs_changelog", "entryentity.rowid rowid",
            new QFilter[] {q}, "id desc");
        try {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("rowid"))) {
                        rowids.add(row.getString("rowid"));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        Map<String, Integer> IdSeqMap = new HashMap<>(8);
        // The walk starts at the root's first-level entries. For example, entry rows with pks 11,
        // 12 and 13, with only 12 logged, give {"12": 2}.
        for (LevelFieldsInfo level : levelFields.getNextLeves()) {
            getIdSeqMap(bill, level, rowids, IdSeqMap);

        }

        return IdSeqMap;
    }

    /**
     * 获取单据的变更版本列表
     *
     * @param pkId 源单pk值
     * @param entityId 变更跟踪实体id
     * @return key为显示版本号，value为变更时间、变更人、变更状态
     */
    public static Map<String, Map<String, Object>> getChangeVersionInfo(Object pkId, String entityId) {
        // Keys are display versions (stored version plus 1) in newest-first order. Because rows
        // arrive by id descending and later puts overwrite earlier ones, a version with several
        // logs keeps the time, creator and status of its lowest-id log.
        Map<String, Map<String, Object>> versionMap = new LinkedHashMap<>(8);
        QFilter q = new QFilter("srcbillid", "=", pkId);
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), "conbs_changelog",
                "srcbillversion,creator,biztime,changestatus", new QFilter[]{q}, "id desc");
        try {
            if (ds != null) {
                Integer srcbillversion;
                Date changeDate;
                Long changer;
                String changestatus;
                for (Row row : ds) {
                    // 显示时，源单版本号都+1
                    srcbillversion = row.getInteger("srcbillversion");
                    changeDate = row.getDate("biztime");
                    changer = row.getLong("creator");
                    changestatus = row.getString("changestatus");
                    Map<String, Object> map = versionMap.computeIfAbsent(String.valueOf(srcbillversion + 1), k -> new HashMap<>(8));
                    map.put("biztime", changeDate);
                    map.put("creator", changer);
                    map.put("changestatus", changestatus);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return versionMap;
    }

    /**
     * 防止超长字符串，截取前2000个字符
     */
    public static String subStringValue(String value) {
        // Null passes through unchanged; a 2500-character value keeps its first 2000 UTF-16 chars.
        if (value != null) {
            if (value.length() > 2000) {
                value = value.substring(0, 2000);
            }
        }
        return value;
    }

    private static void getIdSeqMap(DynamicObject bill, LevelFieldsInfo level, Set<String> rowids, Map<String, Integer> idSeqMap) {
        // Reads the collection named by the level's entity key from the given object, which is the
        // bill at the top and a parent entry row in recursive calls.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(level.getCurrentApKey());
        entrys.getDynamicObjectType().getName();
        // The counter advances for every row, logged or not, so a number is the row's 1-based
        // position in its collection; nested collections restart at 1 under each parent row.
        int i = 1;
        List<LevelFieldsInfo> nextLeves = level.getNextLeves();
        for (DynamicObject entry : entrys) {
            // Primary keys are compared as strings because the log stores row ids as text.
            if (rowids.contains(String.valueOf(entry.getPkValue()))) {
                idSeqMap.put(String.valueOf(entry.getPkValue()), i);
            }
            if(nextLeves != null){
                for (LevelFieldsInfo nextLevel : nextLeves) {
                    // Each row's sub-entries are numbered by recursing with the row as the new
                    // parent.
                    getIdSeqMap(entry, nextLevel, rowids, idSeqMap);
                }
            }
            i++;
        }
    }

    /**
     * 获取所有的已经变更过的字段（XBill）
     *
     * @param id 克隆单id
     * @return 变更过的字段列表
     */

    public static LinkedHashSet<String> getAllLogFields4XBill(Object id, String xlogEntityId) {
        // Same as getAllLogFields, but filtered by clone bill id only, across all source bills and
        // versions.
        QFilter q = new QFilter("xbillid", "=", id);
        LinkedHashSet<String> fields = new LinkedHashSet<>(8);
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.fieldkey fieldkey",
                new QFilter[] {q}, "id desc");
        try {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                        fields.add(row.getString("fieldkey"));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return fields;
    }

    /**
     * 一级子实体的所有的id与循环变量的映射关系(XBill)(比如人员实体共同工作经历对应1，2，3)
     *
     * @param bill 单据对象
     * @return 所有的子实体id与循环变量的映射关系
     */
    public static Map<String, Integer> getEntryIdSeqMap4XBill(DynamicObject bill, Map<String, Map<String, String>> entryAndOp) {
        // A null bill or a null entryAndOp both give an empty map.
        Map<String, Integer> IdSeqMap = new HashMap<>(8);
        if (bill == null) {
            return IdSeqMap;
        }
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
        // 所有要变更记录的字段
        LinkedHashSet<String> allFields = getAllLogFields4XBill(bill.getPkValue(), "conbs_changelog");
        // 变更字段的树结构
        LevelFieldsInfo levelFields = getLevelFields(bill.getDataEntityType().getName(), allFields);
        QFilter q = new QFilter("xbillid", "=", bill.getPkValue());
        Set<String> rowids = new HashSet<>(8);
        // 查询出所有的相关的子实体rowid
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), "conbs_changelog", "entryentity.rowid rowid",
                new QFilter[] {q}, "id desc");
        try {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("rowid"))) {
                        rowids.add(row.getString("rowid"));
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // The check comes after the queries, so a null entryAndOp still costs the reload and both
        // queries.
        if(entryAndOp == null){
            return IdSeqMap;
        }
        for (LevelFieldsInfo level : levelFields.getNextLeves()) {
            getIdSeqMap4XBill(bill, level, rowids, IdSeqMap,entryAndOp);
        }
        return IdSeqMap;
    }

    private static void getIdSeqMap4XBill(DynamicObject bill, LevelFieldsInfo level, Set<String> rowids, Map<String, Integer> idSeqMap, Map<String, Map<String, String>> entryAndOp) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(level.getCurrentApKey());
        // The entry's entity name selects its settings, whose "srcid" entry names the field
        // holding the source row id; log row ids are matched against that value rather than
        // against the clone row's own key.
        String entryName = entrys.getDynamicObjectType().getName();
        Map<String, String> map = entryAndOp.get(entryName);
        String entrySrcIdField = map.get("srcid");
        int i = 1;
        List<LevelFieldsInfo> nextLeves = level.getNextLeves();
        for (DynamicObject entry : entrys) {
            if (rowids.contains(String.valueOf(entry.get(entrySrcIdField)))) {
                idSeqMap.put(String.valueOf(entry.get(entrySrcIdField)), i);
            }
            if(nextLeves != null){
                for (LevelFieldsInfo nextLevel : nextLeves) {
                    getIdSeqMap4XBill(entry, nextLevel, rowids, idSeqMap,entryAndOp);
                }
            }
            i++;
        }
    }

    /**
     * 获取日志数据的查询字段
     */
    private static String getXlogSelectFields(){
        // The aliases here must match the names read with row.getString in getXLogsById; renaming
        // one side alone breaks that lookup.
        return "srcbillversion,"
                + "entryentity.rowid rowid,"
                + "entryentity.parentid parentid,"
                + "entryentity.entrykey entrykey,"
                + "entryentity.fieldkey fieldkey,"
                + "entryentity.beforevalue beforevalue,"
                + "entryentity.aftervalue aftervalue,"
                + "entryentity.changetype changetype";
    }

    /**
     * 获取克隆单变更日志的字段信息（XBill）
     * @param srcbillid 源单id
     * @param xbillId 克隆单id
     * @param isAllVer 是否获取所有版本的变更记录
     * @return key:entrykey(HEAD、子实体key), value:key-rowid，value-entrykey实例下的字段列表(fieldkey列表)
     */
    public static Map<String, Map<String, List<String>>> getLogFields(Object srcbillid, Object xbillId, boolean isAllVer){
        // Result shape: entry key, then row id, then the field keys logged on that row.
        Map<String, Map<String, List<String>>> logFieldsMap = new HashMap<>(8);
        String xLogEntity = "conbs_changelog";
        QFilter q1= new QFilter("srcbillid", "=", srcbillid);
        if(xbillId!=null){
            QFilter q2= new QFilter("xbillid", "=", xbillId);
            q1.and(q2);
        }

        // 只需要最新版本的字段信息
        if(!isAllVer){
            Integer version = 0;
            DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xLogEntity,
                    "srcbillversion ", new QFilter[]{q1}, "id desc", 1);
            try {
                if (ds != null && ds.hasNext()) {
                    Row verRow = ds.next();
                    version = verRow.getInteger("srcbillversion");
                }
                else{
                    return logFieldsMap;
                }
            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
            QFilter q3 = new QFilter("srcbillversion", "=", version);
            q1.and(q3);
        }
        /**
         * HEAD
         *      rowid-1：字段列表
         *      rowid-2：字段列表
         * entitykey1
         *      rowid-1:字段列表
         *      rowid-2:字段列表
         */
        DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xLogEntity,
                "entryentity.rowid rowid,entryentity.entrykey entrykey,entryentity.fieldkey fieldkey"
                ,new QFilter[]{q1},null);
        try {
            if(ds != null && ds.hasNext()) {
                for (Row row : ds) {
                    // A blank entry key marks a head field and maps to "HEAD", and a blank row id
                    // maps to "0"; for example head field amount gives {"HEAD": {"0":
                    // ["amount"]}}. When all versions are read, a field changed in several
                    // versions appears several times in its list.
                    String entrykey = StringUtils.isEmpty(row.getString("entrykey"))?"HEAD":row.getString("entrykey");
                    Map<String, List<String>> entryMap = logFieldsMap.computeIfAbsent(entrykey, k -> new HashMap<>());
                    // 如果是主表字段，则行号为0
                    String rowid = StringUtils.isEmpty(row.getString("rowid"))?"0":row.getString("rowid");
                    List<String> fieldList = entryMap.computeIfAbsent(rowid, k -> new ArrayList<>());
                    fieldList.add(row.getString("fieldkey"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return logFieldsMap;
    }

    /**
     * 删除版本号为0的日志数据（仅版本号为0的、该日志数据的所有记录确认都不需要的情况下）
     * @param srcBillPks 源单id列表
     */
    public static void deleteFirstVerLogs(ArrayList<Object> srcBillPks) {
        // key源单id
        // value仅0版本存在的字段集合(内容为行id+字段key)
        Map<Long, Set<String>> onlyFirstVerFields = new HashMap<>(8);
        // 判断是否存在0版本的记录是否在后面版本不存在
        QFilter q = new QFilter("srcbillid", "in", srcBillPks);
        // Only logs whose status is CHANGED or empty are counted; the or-filter is combined by AND
        // with the source bill filter.
        QFilter q1 = new QFilter("changestatus", "=", ChangeStatusEnum.CHANGED.getValue());
        QFilter q2 = new QFilter("changestatus", "=", "");
        DataSet ds = QueryServiceHelper.queryDataSet("XlogHelper", "conbs_changelog",
                "srcbillid,entryentity.rowid entryrowid,entryentity.fieldkey fieldkey",
                new QFilter[] {q, q1.or(q2)}, null);
        try {
            if (ds != null) {
                // Grouping by bill, row id and field key with a count finds pairs recorded in
                // exactly one log entry among these logs; the key is row id plus field key, for
                // example "55" and "qty" give "55qty".
                DataSet countDs = ds.groupBy(new String[] {"srcbillid","entryrowid","fieldkey"})
                        .count("count")
                        .finish();
                for (Row row : countDs) {
                    if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                        if(row.getInteger("count") == 1) {// 该字段只有一条变更记录
                            // 获取源单id
                            Set<String> fields = onlyFirstVerFields.computeIfAbsent(row.getLong("srcbillid"), k -> new HashSet<>());
                            // 赋值数据
                            fields.add(row.get("entryrowid") + row.getString("fieldkey"));
                        }
                    }
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // Nothing is loaded or written when no pair was recorded only once.
        if(onlyFirstVerFields.size()>0){
            QFilter q3 = new QFilter("srcbillid", "in", onlyFirstVerFields.keySet());
            QFilter q4 = new QFilter("srcbillversion", "=", 0);
            // Only version-0 logs of the affected bills are loaded; the status filter above is not
            // reapplied here.
            DynamicObject[] logs = BusinessDataServiceHelper.load("conbs_changelog",
                            "id,changestatus,srcbillid,srcbillversion,entryentity.rowid,entryentity.fieldkey",
                            new QFilter[]{q3, q4},
                            null);
            List<Long> needDeleteIds = new ArrayList<>();
            List<DynamicObject> needUpdateDyn = new ArrayList<>();
            for (DynamicObject log : logs) {
                if(onlyFirstVerFields.containsKey(log.getLong("srcbillid"))){
                    DynamicObjectCollection entrys = log.getDynamicObjectCollection("entryentity");
                    Set<String> fields = onlyFirstVerFields.get(log.getLong("srcbillid"));
                    if (entrys != null) {
                        // Whole-log deletion needs every entry's rowid plus fieldkey to be in the
                        // set. When a version-0 log has as many entries as there are single-record
                        // keys for its bill and all of them match, the whole log is deleted.
                        // Otherwise only the entries whose rowid plus fieldkey is in the set are
                        // removed, and the log is saved again.
                        boolean allUnneeded = entrys.size() == fields.size();
                        for (DynamicObject entry : entrys) {
                            if (!fields.contains(entry.getString("rowid") + entry.get("fieldkey"))) {
                                allUnneeded = false;
                                break;
                            }
                        }
                        if (allUnneeded) {// 仅版本号为0的、该日志数据的所有记录确认都不需要的
                            needDeleteIds.add((Long)log.getPkValue());
                        } else {// 并非所有记录都要删除，只需要删除符合条件的部分
                            // Entries are removed from the highest index down, so a removal never
                            // shifts the indices still to be visited.
                            for (int i = entrys.size() - 1; i >= 0; i--) {
                                DynamicObject entry = entrys.get(i);
                                if (fields.contains(entry.getString("rowid") + entry.get("fieldkey"))) {
                                    entrys.remove(i);
                                }
                            }
                            needUpdateDyn.add(log);
                        }
                    }
                }
            }
            if(needDeleteIds.size() > 0){
                QFilter qFilter = new QFilter("id", "in", needDeleteIds);
                // Logs whose entries are all removable are deleted by id in one call instead of
                // being saved with no entries.
                DeleteServiceHelper.delete("conbs_changelog", new QFilter[]{qFilter});
            }
            if(needUpdateDyn.size() > 0){
                // Logs that lost only some entries are saved back in one batch.
                SaveServiceHelper.save(needUpdateDyn.toArray(new DynamicObject[]{}));
            }
        }
    }
}
