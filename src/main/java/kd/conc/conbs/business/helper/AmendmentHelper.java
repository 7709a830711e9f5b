/*
 * Builds amendment bills (marked by conmprop "C") from stored contract bills, and later writes an
 * amendment's changed fields back onto its source bill. genAmendment copies the carried head,
 * entry and sub-entry fields into a new, unsaved object and links it to the source through
 * amdsourcebillid. wbSBill follows that link, bumps the source version and applies row-level
 * UPDATE, CANCEL and ADDNEW changes, returning unsaved source bills. Both read each entry's
 * change-type and source-id field names from the map built by getBillEntryInfoMap, and the string
 * getters serialize the static field lists used as carry, writeback and log settings.
 * saveChangeXlog and deleteXlog create and remove the change-log records in "conbs_changelog".
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.conc.conbs.business.change.XlogDirector;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.change.builder.AbstractXlogBuilder;
import kd.conc.conbs.business.change.builder.ChangeXlogBuilder;
import kd.conc.conbs.business.change.comparator.AbstractBillComparator;
import kd.conc.conbs.business.change.comparator.ChangeBillComparator;
import kd.conc.conbs.common.pojo.dyn.ContractTypeCfg;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 补充协议辅助类
 */
public class AmendmentHelper {

    private static final Log LOGGER = LogFactory.getLog(AmendmentHelper.class);

    // 生成变更协议时需要从源单携带值的字段
    private static String[] CARRY_PROPS = new String[]{"org", "settleorg", "conttype", "settlecurrency", "invoicebiztype",
            "settletype", "contform","signmodel", "istax", "iscomptaxrate", "totaltaxamount", "totalamount", "totalallamount",
            "uppertotalallamount", "orgscope","user", "dept", "project","mainpartamount","selfposition", "patype", "parta", "paacrmlink",
            "pbtype", "partb", "pbacrmlink", "pctype", "partc", "pcacrmlink", "pdtype", "partd","pdacrmlink",
            "apporg","includechildren", "ispayrate","performstagetype","performstage", "description", "performrate", "performamount", "performdate"};

    // 需要回写的表头字段
    private static String[] HEAD_WB_PROPS = new String[]{"totaltaxamount", "totalamount", "totalallamount", "uppertotalallamount"};
    // 需要回写的履行计划字段
    private static String[] PERFORM_ENTRY_WB_PROPS = new String[]{"description", "performrate", "performamount", "performdate"};
    // 需要回写的组织范围字段
    private static String[] ORGSCOPE_ENTRY_WB_PROPS = new String[]{"includechildren"};

    // 允许变更的字段
    private static String[] CHANGE_PROPS = new String[]{"billno", "billname", "contractname", "modelcontract", "biztime", "biztimebegin", "biztimeend",
            "signmodel", "ispreview", "istax", "iscomptaxrate", "taxrateid", "taxrate", "signtaxamount", "signamount", "signallamount",
            "user", "dept", "comment", "paacrmlink", "pbacrmlink", "pcacrmlink", "pdacrmlink","includechildren", "description", "performrate", "performamount", "performdate"};


    /**
     * 生成变更补充协议
     */
    public static DynamicObject[] genAmendment(DynamicObject[] srcBills, Map<String, Map<String, String>> billEntryInfoMap, Set<String> carryProps) {
        // Collects the new amendment objects; they are built in memory only and nothing here saves
        // them.
        List<DynamicObject> xBills = new ArrayList<>();
        List<Long> ids = new ArrayList<>(10);
        // Gathers the source primary keys for the count query; the cast assumes Long keys.
        for (DynamicObject bill : srcBills) {
            ids.add((Long) bill.getPkValue());
        }
        // 聚合查询各源单已生成的变更单数量，键为源单id，值为变更单数量
        Map<Long, Integer> srcIdCount = new HashMap<>(8);
        // The query runs against the entity of srcBills[0], so every source bill is expected to
        // share one entity type; an empty array fails here on the index.
        QFilter idFilter = new QFilter("amdsourcebillid", "in", ids);
        // Both data sets are opened in try-with-resources so they are closed even when reading
        // fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("genAmendment", srcBills[0].getDataEntityType().getName(),
                "amdsourcebillid", new QFilter[]{idFilter}, null)) {
            // Groups stored bills by their source link and counts them; for example, two saved
            // amendments of source 1001 give the row (1001, 2), and a source with none gives no
            // row at all.
            try (DataSet sum = ds.groupBy(new String[]{"amdsourcebillid"}).count("count").finish()) {
                for (Row row : sum) {
                    srcIdCount.put(row.getLong("amdsourcebillid"), row.getInteger("count"));
                }
            }
        }
        // Each source bill gets at most one amendment per call, and amendments themselves are
        // skipped by the check below.
        for (DynamicObject srcBill : srcBills) {
            // 变更协议本身不再生成变更协议
            if (!"C".equals(srcBill.getString("conmprop"))) {
                // The bill is reloaded by key so that the full stored head, entries and
                // sub-entries are read, not only the fields the passed object happened to hold.
                Object srcBillId = srcBill.getPkValue();
                String billEntiy = srcBill.getDataEntityType().getName();
                srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, billEntiy);
                if (CommonUtils.isNull(srcBill)) {
                    // A single source that cannot be loaded ends the whole call with null,
                    // dropping any amendments already built in this loop.
                    return null;
                }
                // The amendment is an empty object of the same entity type as its source, so both
                // share one property layout and the name-based copying below lines up.
                EntityType xBillDt = MetadataServiceHelper.getDataEntityType(billEntiy);
                DynamicObject xBill = new DynamicObject(xBillDt);
                // 遍历属性，为表头进行赋值
                DataEntityPropertyCollection props = xBill.getDynamicObjectType().getProperties();
                Set<EntryType> entryTypes = new HashSet<>();
                // First pass over head properties: the key, link entries, locale properties and
                // any name containing "_id" are never copied, and entries are only collected for
                // the second pass.
                for (IDataEntityProperty prop : props) {
                    if ("id".equals(prop.getName())
                            || prop.getClass() == LinkEntryProp.class
                            || prop.getClass() == DynamicLocaleProperty.class
                            || prop.getName().contains("_id")
                    ) {
                        continue;
                    }
                    // The exact-class test means subclasses such as SubEntryProp and LinkEntryProp
                    // are not collected here; sub-entries are reached later through their parent
                    // entry rows.
                    if (prop.getClass() == EntryProp.class) {
                        entryTypes.add((EntryType) ((EntryProp) prop).getItemType());
                        continue;
                    }
                    // Only names listed in carryProps are copied; every other head field keeps its
                    // default on the new bill.
                    if (carryProps.contains(prop.getName())) {
                        xBill.set(prop.getName(), srcBill.get(prop.getName()));
                        // 多行文本比较特殊，有文本内容及文本内容_tag两个字段
                        if (prop instanceof LargeTextProp) {
                            xBill.set(prop.getName() + "_tag", srcBill.get(prop.getName() + "_tag"));
                        }
                        // Multi-basedata values are replaced by a fresh collection, so the
                        // amendment does not hold the same row objects as its source.
                        if (prop instanceof MulBasedataProp) {
                            DynamicObjectCollection rows = (DynamicObjectCollection) srcBill.get(prop.getName());
                            DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                            xBill.set(prop.getName(), xRows);
                        }
                    }
                }
                // Second pass over entries; an entry missing from billEntryInfoMap has no
                // change-type or source-id field and is left empty.
                for (EntryType entryType : entryTypes) {
                    // 分录则进行分录行、行属性的遍历
                    if (billEntryInfoMap.get(entryType.getName()) == null) {
                        continue;
                    }
                    // 分录的变更类型和源id的字段名
                    String entrychangetype = billEntryInfoMap.get(entryType.getName()).get("changetype");
                    String entrysrcid = billEntryInfoMap.get(entryType.getName()).get("srcid");
                    DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(entryType.getName());
                    DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryType.getName());
                    // Rows are created only when the new entry is still empty, one per source row
                    // in the same order, each pointing back to its source row key and marked
                    // UPDATE; the copy loop below relies on this index alignment.
                    if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
                        for (int i = 0; i < srcBillEntrys.size(); i++) {
                            DynamicObject xBillEntry = xBillEntrys.addNew();
                            try {
                                xBillEntry.set("seq", srcBillEntrys.get(i).get("seq"));
                                xBillEntry.set(entrysrcid, srcBillEntrys.get(i).getPkValue());
                                xBillEntry.set(entrychangetype, ChangeTypeEnum.UPDATE.getValue());
                            } catch (KDException ex) {
                                LOGGER.warn(ex);
                            }
                        }
                    }
                    DataEntityPropertyCollection entryProps = entryType.getProperties();
                    // Source row i is copied into amendment row i, which holds because the rows
                    // were just created in source order.
                    for (int i = 0; i < srcBillEntrys.size(); i++) {
                        DynamicObject srcBillEntry = srcBillEntrys.get(i);
                        DynamicObject xBillEntry = xBillEntrys.get(i);
                        try {
                            for (IDataEntityProperty prop : entryProps) {
                                // The key and the source-id field are skipped so the values set
                                // while creating the row are not overwritten.
                                if ("id".equals(prop.getName())
                                        || entrysrcid.equals(prop.getName())
                                ) {
                                    continue;
                                }
                                // A sub-entry is handled inside its parent row using the same
                                // create-then-copy steps, with its own change-type and source-id
                                // names from billEntryInfoMap.
                                if (prop.getClass() == SubEntryProp.class) {
                                    // 子分录
                                    SubEntryType subEntryType = (SubEntryType) ((EntryProp) prop).getItemType();
                                    if (billEntryInfoMap.get(subEntryType.getName()) == null) {
                                        continue;
                                    }
                                    String subEntrychangetype = billEntryInfoMap.get(subEntryType.getName()).get("changetype");
                                    String subEntrysrcid = billEntryInfoMap.get(subEntryType.getName()).get("srcid");
                                    DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(subEntryType.getName());
                                    DynamicObjectCollection subXBillEntrys = xBillEntry.getDynamicObjectCollection(subEntryType.getName());
                                    // Sub-rows are created only when the amendment's sub-entry is
                                    // empty, one per source sub-row, linked by key and marked
                                    // UPDATE.
                                    if (subSrcBillEntrys.size() > 0 && subXBillEntrys.size() == 0) {
                                        for (int j = 0; j < subSrcBillEntrys.size(); j++) {
                                            DynamicObject subXBillEntry = subXBillEntrys.addNew();
                                            try {
                                                subXBillEntry.set("seq", subSrcBillEntrys.get(j).get("seq"));
                                                subXBillEntry.set(subEntrysrcid, subSrcBillEntrys.get(j).getPkValue());
                                                subXBillEntry.set(subEntrychangetype, ChangeTypeEnum.UPDATE.getValue());
                                            } catch (Exception ex) {
                                                LOGGER.warn(ex);
                                            }
                                        }
                                    }
                                    // The property list is taken from the source sub-entry type,
                                    // which matches the amendment's because both bills share one
                                    // entity type.
                                    DataEntityPropertyCollection subEntryProps = subSrcBillEntrys.getDynamicObjectType().getProperties();
                                    for (int j = 0; j < subSrcBillEntrys.size(); j++) {
                                        DynamicObject subSrcBillEntry = subSrcBillEntrys.get(j);
                                        DynamicObject subXBillEntry = subXBillEntrys.get(j);
                                        for (IDataEntityProperty subProp : subEntryProps) {
                                            if ("id".equals(prop.getName())
                                                    || entrysrcid.equals(prop.getName())
                                            ) {
                                                continue;
                                            }
                                            try {
                                                // As on the head, only carried names are copied; a
                                                // failure is logged per property and the loop goes
                                                // on with the next one.
                                                if (carryProps.contains(subProp.getName())) {
                                                    subXBillEntry.set(subProp.getName(), subSrcBillEntry.get(subProp.getName()));
                                                    if (subProp instanceof LargeTextProp) {
                                                        subXBillEntry.set(subProp.getName() + "_tag", subSrcBillEntry.get(subProp.getName() + "_tag"));
                                                    }
                                                    if (subProp instanceof MulBasedataProp) {
                                                        DynamicObjectCollection rows = (DynamicObjectCollection) subSrcBillEntry.get(subProp.getName());
                                                        DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                                                        subXBillEntry.set(subProp.getName(), xRows);
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                LOGGER.warn(ex);
                                            }
                                        }
                                    }
                                }
                                else {
                                    // Plain entry fields follow the same carry rules as head
                                    // fields, including the "_tag" companion of large text and the
                                    // fresh multi-basedata copy.
                                    if (carryProps.contains(prop.getName())) {
                                        xBillEntry.set(prop.getName(), srcBillEntry.get(prop.getName()));
                                        // 多行文本比较特殊，有文本内容及文本内容_tag两个字段
                                        if (prop instanceof LargeTextProp) {
                                            xBillEntry.set(prop.getName() + "_tag", srcBillEntry.get(prop.getName() + "_tag"));
                                        }
                                        if (prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection rows = (DynamicObjectCollection) srcBillEntry.get(prop.getName());
                                            DynamicObjectCollection xRows = copyNewMulBaseData(rows);
                                            xBillEntry.set(prop.getName(), xRows);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A failure here is logged and ends the copy for the rest of this
                            // row's properties, while later rows are still processed.
                            LOGGER.warn(ex);
                        }
                    }
                }

                // 变更单单据编号：源单单据编号_序号
                xBill.set("id", DB.genGlobalLongId());
                // The number continues from the stored count: source "HT-001" with two saved
                // amendments becomes "HT-001_3", and one with none becomes "HT-001_1"; the count
                // is read once before the loop, so the same source passed twice in one call gets
                // the same number both times.
                Integer count = srcIdCount.get((Long) srcBill.getPkValue());
                if (count != null) {
                    xBill.set("billno", srcBill.get("billno") + "_" + (count + 1));
                } else {
                    xBill.set("billno", srcBill.get("billno") + "_1");
                }
                // The new bill starts in save status with today's business time and an unchanged
                // change status.
                xBill.set("billstatus", StatusEnum.SAVE.getValue());
                xBill.set("biztime", new Date(System.currentTimeMillis()));
                // This link is what wbSBill and deleteXlog later use to find the source bill.
                xBill.set("amdsourcebillid", srcBill.getPkValue());
                xBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
                // The current user is read once from cache and used as creator, modifier and last
                // updater.
                DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
                xBill.set("creator", currentUserDO);
                xBill.set("createtime", new Date(System.currentTimeMillis()));
                xBill.set("modifier", currentUserDO);
                xBill.set("modifytime", new Date(System.currentTimeMillis()));
                xBill.set("lastupdateuser", currentUserDO);
                xBill.set("lastupdatetime", new Date(System.currentTimeMillis()));

                if (!CommonUtils.isNull(xBill)) {
                    xBills.add(xBill);
                }
            }
        }
        // Returns null rather than an empty array when nothing was built, e.g. when every input
        // was itself an amendment.
        if (xBills.size() == 0) {
            return null;
        }
        return xBills.toArray(new DynamicObject[0]);
    }

    /**
     * 将变更协议的字段反写到源协议
     */
    public static DynamicObject[] wbSBill(DynamicObject[] xBills, Map<String, Map<String, String>> billEntryInfoMap, Map<String, List<String>> wbPropsMap) {
        // Source bills that were changed in memory; this method does not save them.
        List<DynamicObject> sBills = new ArrayList<>();
        for (DynamicObject xBill : xBills) {
            // Only amendments are written back; other bills in the array are skipped without
            // notice.
            if ("C".equals(xBill.getString("conmprop"))) {
                // 重载单据
                xBill = BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), xBill.getDynamicObjectType().getName());
                // 基于字段获取原始单据
                long sourceBillId = xBill.getLong("amdsourcebillid");
                // An amendment without a source link is skipped and adds nothing to the result.
                if (sourceBillId == 0) {
                    continue;
                }
                // The source is loaded with the amendment's entity type, which holds because
                // genAmendment builds amendments from the same type.
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId), xBill.getDynamicObjectType().getName());
                if (CommonUtils.isNull(srcBill)) {
                    continue;
                }

                // 源单版本+1，变更状态置为已变更
                String version = srcBill.getString("version");
                // 版本为空或为0.x、1.x时按1处理
                if (StringUtils.isEmpty(version) || version.equals("0") || version.startsWith("0.") || version.startsWith("1.")) {
                    // Empty, "0", "0.x" and "1.x" versions all count as version 1, so they become
                    // 2 below.
                    version = "1";
                }
                // Example traces: "" gives 2, "1.5" gives 2, "3" gives 4, and a value that does
                // not parse as an integer, such as "2.1", keeps the fallback 1.
                int newVersion = 1;
                try {
                    newVersion = Integer.parseInt(version) + 1;
                } catch (NumberFormatException nfe) {
                    LOGGER.warn(nfe);
                }
                // The version is stored back as a string.
                srcBill.set("version", newVersion + "");
                // The change marks are set on every written-back source, whether or not any field
                // below turns out to differ.
                srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
                srcBill.set("changer", BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user"));
                srcBill.set("changedate", new Date(System.currentTimeMillis()));
                // 收集分录类型
                DataEntityPropertyCollection props = xBill.getDynamicObjectType().getProperties();
                // Unlike genAmendment this uses instanceof, so entry subclasses are collected too;
                // the loop below keeps only plain EntryType entries.
                Set<EntryType> entryTypes = new HashSet<>();
                for (IDataEntityProperty prop : props) {
                    if (prop instanceof EntryProp) {
                        entryTypes.add((EntryType) ((EntryProp) prop).getItemType());
                    }
                }

                // The "head" key holds the head fields to write back, in the shape produced by
                // getWritebackProps.
                List<String> enablePropertys = wbPropsMap.get("head");
                if (enablePropertys != null && enablePropertys.size() > 0) {
                    for (String enableProperty : enablePropertys) {
                        try {
                            // For large text the "_tag" companions are compared instead of the
                            // main values, and a field is written only when
                            // CommonUtils.isRealChanged reports a difference.
                            Object oldObject = srcBill.get(enableProperty);
                            Object newObject = xBill.get(enableProperty);
                            IDataEntityProperty prop = props.get(enableProperty);
                            if (prop instanceof LargeTextProp) {
                                oldObject = srcBill.get(enableProperty + "_tag");
                                newObject = xBill.get(enableProperty + "_tag");
                            }
                            if (CommonUtils.isRealChanged(oldObject, newObject)) {
                                srcBill.set(enableProperty, xBill.get(enableProperty));
                                if (prop instanceof LargeTextProp) {
                                    srcBill.set(enableProperty + "_tag", xBill.get(enableProperty + "_tag"));
                                }
                                if (prop instanceof MulBasedataProp) {
                                    DynamicObjectCollection xRows = (DynamicObjectCollection) xBill.get(enableProperty);
                                    DynamicObjectCollection rows = copyNewMulBaseData(xRows);
                                    srcBill.set(enableProperty, rows);
                                }
                            }
                        } catch (Exception ex) {
                            // A failing field is logged and the other head fields are still
                            // written.
                            LOGGER.error(ex);
                        }
                    }
                }

                for (EntityType xBillentryEntity : entryTypes) {
                    String xBillEntryEntityKey = xBillentryEntity.getName();
                    // Both lookups are keyed by entry name, so names in wbPropsMap and
                    // billEntryInfoMap must match the entity's entry keys.
                    List<String> enableEntryPropertys = wbPropsMap.get(xBillEntryEntityKey);
                    Map<String, String> fieldmap = billEntryInfoMap.get(xBillEntryEntityKey);
                    // Sub-entry types and other entry subclasses are skipped here; sub-entries are
                    // handled inside their parent rows below.
                    if (xBillentryEntity.getClass() != EntryType.class) {
                        continue;
                    }
                    DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xBillEntryEntityKey);
                    // An entry with no writeback list in wbPropsMap is left untouched on the
                    // source.
                    if (CommonUtils.isNull(xBillEntrys) || CommonUtils.isNull(enableEntryPropertys)) {
                        continue;
                    }
                    DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                    DataEntityPropertyCollection entryProps = srcBillEntrys.getDynamicObjectType().getProperties();

                    // Each amendment row is applied according to its change type: UPDATE edits the
                    // linked source row, CANCEL removes it, ADDNEW appends a new one.
                    for (DynamicObject xBillEntry : xBillEntrys) {
                        // 如果是更新
                        if (BizChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            for (DynamicObject srcBillEntry : srcBillEntrys) {
                                if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) {
                                    for (String entryProperty : enableEntryPropertys) {
                                        srcBillEntry.set(entryProperty, xBillEntry.get(entryProperty));
                                        IDataEntityProperty prop = entryProps.get(entryProperty);
                                        if (prop instanceof LargeTextProp) {
                                            srcBillEntry.set(entryProperty + "_tag", xBillEntry.get(entryProperty + "_tag"));
                                        }
                                        if (prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection xRows = (DynamicObjectCollection) xBillEntry.get(entryProperty);
                                            DynamicObjectCollection rows = copyNewMulBaseData(xRows);
                                            srcBillEntry.set(entryProperty, rows);
                                        }
                                    }
                                    // 回写该分录行下的子分录
                                    for (IDataEntityProperty entityProperty : xBillEntry.getDataEntityType().getProperties()) {
                                        String entityProName = entityProperty.getName();
                                        if (xBillEntry.get(entityProName) instanceof DynamicObjectCollection
                                                && !(xBillEntry.get(entityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                            List<String> subEnableEntryPropertys = wbPropsMap.get(entityProName);
                                            Map<String, String> subfieldmap = billEntryInfoMap.get(entityProName);
                                            if (subEnableEntryPropertys == null || subEnableEntryPropertys.size() == 0
                                                    || subfieldmap == null || subfieldmap.size() == 0) {
                                                continue;
                                            }
                                            DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(entityProName);
                                            DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(entityProName);
                                            DataEntityPropertyCollection subProps = subSrcBillEntrys.getDynamicObjectType().getProperties();
                                            for (DynamicObject subXBillEntry : subXBillEntrys) {
                                                // 如果是删除子分录行
                                                if (BizChangeTypeEnum.CANCEL.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                        if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid"))) {
                                                            subSrcBillEntrys.remove(subSrcBillEntry);
                                                            break;
                                                        }
                                                    }
                                                }
                                                // 如果是新增子分录行
                                                else if (BizChangeTypeEnum.ADDNEW.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                                    for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                                        String subEntityProName = subEntityProperty.getName();
                                                        // && binds tighter than ||, so this passes values
                                                        // that are not collections, plus multi-basedata
                                                        // collections.
                                                        if (!(subXBillEntry.get(subEntityProName) instanceof DynamicObjectCollection)
                                                                && !(subXBillEntry.get(subEntityProName) instanceof LinkEntryProp)
                                                                || (subXBillEntry.get(subEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                                            try {
                                                                if (subEntityProName.equals(subfieldmap.get("srcid"))) {
                                                                    continue;
                                                                }
                                                                if (subEntityProName.equals(subfieldmap.get("changetype"))) {
                                                                    subSrcBillEntry.set(subEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                                                } else if (subEntityProName.equals("id")) {
                                                                    subSrcBillEntry.set("id", xBillEntry.get(subfieldmap.get("srcid")));
                                                                } else {
                                                                    subSrcBillEntry.set(subEntityProName, subXBillEntry.get(subEntityProName));
                                                                    if (subEntityProperty instanceof LargeTextProp) {
                                                                        subSrcBillEntry.set(subEntityProName + "_tag", subXBillEntry.get(subEntityProName + "_tag"));
                                                                    }
                                                                }
                                                            } catch (Exception ex) {
                                                            }
                                                        }
                                                    }
                                                } else if (BizChangeTypeEnum.UPDATE.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                        if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid"))) {
                                                            for (String subEnableEntryProperty : subEnableEntryPropertys) {
                                                                subSrcBillEntry.set(subEnableEntryProperty, subXBillEntry.get(subEnableEntryProperty));
                                                                IDataEntityProperty subEntityProperty = subProps.get(subEnableEntryProperty);
                                                                if (subEntityProperty instanceof LargeTextProp) {
                                                                    subSrcBillEntry.set(subEnableEntryProperty + "_tag", subXBillEntry.get(subEnableEntryProperty + "_tag"));
                                                                }
                                                                if (subEntityProperty instanceof MulBasedataProp) {
                                                                    DynamicObjectCollection xRows = (DynamicObjectCollection) subXBillEntry.get(subEnableEntryProperty);
                                                                    DynamicObjectCollection rows = copyNewMulBaseData(xRows);
                                                                    subSrcBillEntry.set(subEnableEntryProperty, rows);
                                                                }
                                                            }
                                                        }
                                                    }

                                                }
                                            }
                                        }
                                    }
                                    // Stops at the first source row with a matching id, so each
                                    // UPDATE row changes at most one source row.
                                    break;
                                }
                            }
                        }
                        // 如果是删除原单据分录行
                        else if (BizChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            for (DynamicObject srcBillEntry : srcBillEntrys) {
                                if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) {
                                    try {
                                        srcBillEntrys.remove(srcBillEntry);
                                        break;
                                    } catch (Exception ex) {
                                        LOGGER.error(ex);
                                    }
                                }
                            }
                        }
                        // 如果是添加新行
                        else if (BizChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            DynamicObject srcBillEntry = srcBillEntrys.addNew();
                            for (IDataEntityProperty entityProperty : srcBillEntry.getDataEntityType().getProperties()) {
                                try {
                                    String newEntityProName = entityProperty.getName();
                                    // The same precedence as above: plain values and
                                    // multi-basedata collections are copied, while sub-entry
                                    // collections are handled by the block below.
                                    if (!(xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection)
                                            && !(xBillEntry.get(newEntityProName) instanceof LinkEntryProp)
                                            || (xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                        if (newEntityProName.equals(fieldmap.get("srcid"))) {
                                            continue;
                                        }
                                        if (newEntityProName.equals(fieldmap.get("changetype"))) {
                                            srcBillEntry.set(newEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                        } else if (newEntityProName.equals("id")) {
                                            srcBillEntry.set("id", xBillEntry.get(fieldmap.get("srcid")));
                                        } else {
                                            srcBillEntry.set(newEntityProName, xBillEntry.get(newEntityProName));
                                            IDataEntityProperty prop = entryProps.get(newEntityProName);
                                            if (prop instanceof LargeTextProp) {
                                                srcBillEntry.set(newEntityProName + "_tag", xBillEntry.get(newEntityProName + "_tag"));
                                            }
                                            if (prop instanceof MulBasedataProp) {
                                                DynamicObjectCollection xRows = (DynamicObjectCollection) xBillEntry.get(newEntityProName);
                                                DynamicObjectCollection rows = copyNewMulBaseData(xRows);
                                                srcBillEntry.set(newEntityProName, rows);
                                            }
                                        }
                                    }
                                    // For an added row, every sub-row of each sub-entry is
                                    // appended to the new source row whatever its own change type;
                                    // a sub-entry missing from billEntryInfoMap fails on the null
                                    // map, and that is logged below.
                                    if (xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection
                                            && !(xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                        Map<String, String> newSubFieldmap = billEntryInfoMap.get(newEntityProName);
                                        String subEntityChangeTypePro = newSubFieldmap.get("changetype");
                                        DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(newEntityProName);
                                        DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(newEntityProName);
                                        for (DynamicObject subXBillEntry : subXBillEntrys) {
                                            DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                            for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                                String newSubEntityProName = subEntityProperty.getName();
                                                if (!(subXBillEntry.get(newSubEntityProName) instanceof DynamicObjectCollection)
                                                        && !(subXBillEntry.get(newSubEntityProName) instanceof LinkEntryProp)
                                                        || (subXBillEntry.get(newSubEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                                    // The sub-row's change type is set to UPDATE only
                                                    // when its field name is known; an empty name skips
                                                    // this branch.
                                                    if (StringUtils.isNotEmpty(subEntityChangeTypePro) && subEntityChangeTypePro.equals(newSubEntityProName)) {
                                                        subSrcBillEntry.set(newSubEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                                    } else if (newSubEntityProName.equals("id")) {
                                                        subSrcBillEntry.set("id", subXBillEntry.get(newSubFieldmap.get("srcid")));
                                                    } else {
                                                        subSrcBillEntry.set(newSubEntityProName, subXBillEntry.get(newSubEntityProName));
                                                        if (subEntityProperty instanceof LargeTextProp) {
                                                            subSrcBillEntry.set(newSubEntityProName + "_tag", subXBillEntry.get(newSubEntityProName + "_tag"));
                                                        }
                                                        if (subEntityProperty instanceof MulBasedataProp) {
                                                            DynamicObjectCollection xRows = (DynamicObjectCollection) subXBillEntry.get(newSubEntityProName);
                                                            DynamicObjectCollection rows = copyNewMulBaseData(xRows);
                                                            subSrcBillEntry.set(newSubEntityProName, rows);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    LOGGER.error(ex);
                                }
                            }
                        }
                    }
                }
                // The source is returned even when no field differed, because version and change
                // status were already updated.
                sBills.add(srcBill);
            }
        }
        // Returns an empty array, never null, when nothing was written back, unlike genAmendment.
        return sBills.toArray(new DynamicObject[0]);
    }

    /**
     * Builds a new multi-basedata value with one row per old row, each holding only the same
     * "fbasedataid" reference; null, empty or non-multi-basedata input gives an empty plain
     * collection.
     */
    private static DynamicObjectCollection copyNewMulBaseData(DynamicObjectCollection oldRows) {
        DynamicObjectCollection xRows = new DynamicObjectCollection();
        if (oldRows == null || oldRows.isEmpty() || !(oldRows instanceof MulBasedataDynamicObjectCollection)) {
            return xRows;
        }
        // New rows reuse the old collection's row type, so they keep the same structure as the
        // source rows.
        DynamicObjectType type = oldRows.getDynamicObjectType();
        for (DynamicObject row : oldRows) {
            DynamicObject value = row.getDynamicObject("fbasedataid");
            DynamicObject xRow = new DynamicObject(type);
            xRow.set("fbasedataid", value);
            xRows.add(xRow);
        }
        return xRows;
    }

    /**
     * Returns the field names of the entry or sub-entry named entryName, leaving out nested entry
     * properties; it looks at top-level entries and then one level of sub-entries, and gives an
     * empty array when the name is not found.
     */
    public static String[] getProperty4Entry (IDataEntityType dt, String entryName) {
        DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
        Iterator<IDataEntityProperty> it = dynPropColl.iterator();
        ArrayList<String> arPropName = new ArrayList<>();
        while (it.hasNext()){
            IDataEntityProperty dataEntityProp = it.next();
            // A top-level entry with the given name contributes its own non-entry fields.
            if (dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)){
                DataEntityPropertyCollection entry = ((EntryProp) dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                for (IDataEntityProperty dataEntityPropEntry : entry) {
                    if (!(dataEntityPropEntry instanceof EntryProp)){
                        arPropName.add(dataEntityPropEntry.getName());
                    }
                }
            }else if (dataEntityProp instanceof EntryProp){
                DataEntityPropertyCollection entry = ((EntryProp) dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                for (IDataEntityProperty dataEntityPropEntry : entry) {
                     if (dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)){
                         DataEntityPropertyCollection subEntry = ((EntryProp) dataEntityPropEntry).getDynamicCollectionItemPropertyType().getProperties();
                         for (IDataEntityProperty dataEntityPropSubEntry : subEntry) {
                             if (!(dataEntityPropSubEntry instanceof EntryProp)){
                                 arPropName.add(dataEntityPropSubEntry.getName());
                             }
                         }
                     }
                }
            }
        }
        return arPropName.toArray(new String[0]);
    }

    /**
     * Lists head field names that may not be edited: every non-entry property outside CHANGE_PROPS
     * and the contract type's dynamic fields.
     */
    public static String[] getUnEnableProperty(DynamicObjectType dt, Long conTypeId) {
        DataEntityPropertyCollection properties = dt.getProperties();
        // hashset差集
        Set<String> canChangeProps = new HashSet<>(Arrays.asList(CHANGE_PROPS));
        // A null or zero contract type skips the dynamic fields, so only the static CHANGE_PROPS
        // stay editable.
        if (conTypeId != null && conTypeId != 0) {
            Map<Long, List<ContractTypeCfg.DynField>> conTypeHeadVarObj = DynFieldHelper.getConTypeHeadVarObj(Collections.singleton(conTypeId));
            if (conTypeHeadVarObj != null) {
                for (List<ContractTypeCfg.DynField> fields : conTypeHeadVarObj.values()) {
                    if (fields != null && fields.size() > 0) {
                        // Each dynamic field key of the contract type is added to the editable
                        // set; for example, a type with field "ext_a" keeps "ext_a" out of the
                        // result.
                        fields.forEach(f->canChangeProps.add(f.getFieldKey()));
                    }
                }
            }
        }
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty prop : properties) {
            // Entry and sub-entry properties are matched by exact class and are never reported as
            // not editable.
            if (prop.getClass() == EntryProp.class || prop.getClass() == SubEntryProp.class) continue;
            if (!canChangeProps.contains(prop.getName())) {
                props.add(prop.getName());
            }
        }
        return props.toArray(new String[0]);
    }

    /**
     * Lists the properties of dt whose names appear in CHANGE_PROPS, without the contract-type
     * dynamic fields used by getUnEnableProperty.
     */
    public static String[] getEnableProperty(DynamicObjectType dt) {
        DataEntityPropertyCollection properties = dt.getProperties();
        Set<String> canChangeProps = new HashSet<>(Arrays.asList(CHANGE_PROPS));
        List<String> props = new ArrayList<>();
        for (IDataEntityProperty prop : properties) {
            // Only properties of dt itself are checked, so an entry field listed in CHANGE_PROPS
            // appears only when dt holds it directly.
            if (canChangeProps.contains(prop.getName())) {
                props.add(prop.getName());
            }
        }
        return props.toArray(new String[0]);
    }

    /**
     * 获取分录变更类型、源id等字段信息
     *
     * @return
     */
    public static String getBillEntryInfo() {
        // Serializes the same map that genAmendment, wbSBill and saveChangeXlog expect as
        // billEntryInfoMap.
        return SerializationUtils.toJsonString(getBillEntryInfoMap());
    }

    /**
     * 获取信息
     *
     * @return
     */
    private static Map<String, Map<String, String>> getBillEntryInfoMap() {
        // Each entry name maps to its toolbar and button keys plus the "changetype" and "srcid"
        // field names; the maps are rebuilt on every call, so callers may change them freely.
        Map<String, Map<String, String>> result = new HashMap<>();
        Map<String, String> orgscopeentry = new HashMap<>();
        orgscopeentry.put("entity", "orgscopeentry");
        orgscopeentry.put("entry_toolbar", "orgscopeentryapbar");
        orgscopeentry.put("btn_add", "neworgscopeentryap");
        orgscopeentry.put("btn_delete", "deleteorgscopeentryap");
        orgscopeentry.put("btn_modify", "amdmodifyorgentry");
        // The org-scope entry's change-type field is named "changetype", while the perform entry
        // uses "perentrychangetype".
        orgscopeentry.put("changetype", "changetype");
        orgscopeentry.put("srcid", "amdorgentrysrcid");
        result.put(orgscopeentry.get("entity"), orgscopeentry);

        Map<String, String>  performentry = new HashMap<>();
        performentry.put("entity", "performentry");
        performentry.put("entry_toolbar", "performtoolbarap");
        performentry.put("btn_add", "bar_newperformentry");
        performentry.put("btn_delete", "bar_delperformentry");
        performentry.put("btn_modify", "amdmodifyperentry");
        performentry.put("changetype", "perentrychangetype");
        performentry.put("srcid", "amdperentrysrcid");
        result.put(performentry.get("entity"), performentry);
        return result;
    }

    /**
     * 保存变更xlog
     *
     * @param srcBill
     * @param xBill
     */
    public static void saveChangeXlog(DynamicObject srcBill, DynamicObject xBill, String status, List<String> billfields) {
        // Nothing is logged when either bill is null; billfields must not be null, because it is
        // copied into an ordered set that keeps the first of any duplicate names.
        if (srcBill == null || xBill == null) return;
        // The comparator works out field differences between source and amendment using the entry
        // field map, and the builder writes them as "conbs_changelog" records with the given
        // status.
        AbstractBillComparator comparator = new ChangeBillComparator(srcBill, xBill, new LinkedHashSet<>(billfields), getBillEntryInfoMap());
        AbstractXlogBuilder builder = new ChangeXlogBuilder(srcBill, xBill, "conbs_changelog", status);
        XlogDirector director = new XlogDirector(builder, comparator);
        // The log is built before it is saved, and the director links builder and comparator.
        director.constructXlog();
        director.saveXlog();
    }

    public static String getLogFields() {
        // Joins the head, perform-entry and org-scope writeback fields into one list, e.g.
        // "totaltaxamount,...,performdate,includechildren".
        String headProps = String.join(",", HEAD_WB_PROPS);
        String performentry = String.join(",", PERFORM_ENTRY_WB_PROPS);
        String orgscopeentry = String.join(",", ORGSCOPE_ENTRY_WB_PROPS);
        return headProps + "," +  performentry + "," + orgscopeentry;
    }

    public static String getWritebackProps() {
        // The keys "head", "performentry" and "orgscopeentry" are the ones wbSBill looks up in
        // wbPropsMap.
        Map<String, List<String>> map = new HashMap<>();
        map.put("head", Arrays.asList(HEAD_WB_PROPS));
        map.put("performentry", Arrays.asList(PERFORM_ENTRY_WB_PROPS));
        map.put("orgscopeentry", Arrays.asList(ORGSCOPE_ENTRY_WB_PROPS));
        return SerializationUtils.toJsonString(map);
    }

    /**
     * 删除变更协议的变更日志，并重置源单变更状态
     *
     * @param bills
     */
    public static void deleteXlog(DynamicObject[] bills) {
        // For each amendment, sets the source's change status back and deletes its change logs;
        // other bills are ignored.
        ArrayList<DynamicObject> srcBills = new ArrayList<>();
        ArrayList<Object> xBillPks = new ArrayList<>();
        ArrayList<Object> srcBillPks = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            String conmprop = bill.getString("conmprop");
            // 仅处理变更协议
            if ("C".equals(conmprop)) {
                xBillPks.add(bill.getPkValue());
                // The source key is collected before the zero check, so an unlinked amendment adds
                // 0 to the keys passed to XlogHelper.
                long sourceBillId = bill.getLong("amdsourcebillid");
                srcBillPks.add(sourceBillId);
                String sourceBillEntity = bill.getDataEntityType().getName();
                if (sourceBillId == 0 || sourceBillEntity == null) {
                    continue;
                }
                DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId), sourceBillEntity);
                // A source without a changer was never written back and returns to UNCHANGE; one
                // that has a changer stays CHANGED.
                if (null == srcBill.get("changer")) {
                    srcBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
                } else {
                    srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
                }
                srcBills.add(srcBill);
            }
        }
        if (srcBills.size() != 0) {
            // Sources are saved before the logs are deleted, and only when at least one amendment
            // was found.
            SaveServiceHelper.update(srcBills.toArray(new DynamicObject[0]));
        }
        if (xBillPks.size() != 0) {
            // First-version logs are removed by source key, then every change-log row whose
            // xbillid is one of the amendments.
            XlogHelper.deleteFirstVerLogs(srcBillPks);
            QFilter qFilter = new QFilter("xbillid", "in", xBillPks);
            DeleteServiceHelper.delete("conbs_changelog", new QFilter[]{qFilter});
        }
    }

    /**
     * 需要carry的字段
     *
     * @return
     */
    public static String getCarryProps() {
        // Comma-joined CARRY_PROPS, in the form genAmendment receives as carryProps once split
        // into a set.
        return String.join(",", CARRY_PROPS);
    }

}
