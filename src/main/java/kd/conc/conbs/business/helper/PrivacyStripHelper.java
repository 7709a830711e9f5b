/*
 * Builds a map from sensitive text in a contract bill to fixed masking values, so callers can
 * substitute those values into the bill's content. getPrivacyInfo first picks the bill to inspect,
 * following a review task back to its source bill. It then fills a table from business field keys
 * to fixed values. For form type A it matches template bookmarks to business fields through the
 * enabled business mapping for the bill's entity; for form type B it reads the party names and the
 * project name straight from the bill.
 */
package kd.conc.conbs.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 去除隐私信息
 *
 */
public class PrivacyStripHelper {

    private static final Log logger = LogFactory.getLog(PrivacyStripHelper.class);

    /**
     * Party suffixes read for form type B, chosen by mainpartamount: "1" selects part1, so
     * parta.name and partb.name are read; "2" adds partc, and "3" adds partd.
     */
    private static final String[] part1 = {"a","b"};

    private static final String[] part2 = {"a","b","c"};

    private static final String[] part3 = {"a","b","c","d"};

    /**
     * Returns a new map, never null. It is empty when the bill is null, when a review task has no
     * loadable source, or when contform is neither A nor B. bookmarks is read only for form type A
     * and may be null, in which case that branch adds nothing.
     */
    public static Map<String, String> getPrivacyInfo(DynamicObject bill, List<Map<String, String>> bookmarks) {
        Map<String, String> privacyInfo = new HashMap<>();

        DynamicObject inspectBill = null;
        if (null != bill) {
            String entity = bill.getDynamicObjectType().getName();
            // A review task is not inspected itself; the bill named by reviewsourceentity and
            // reviewsourceid is loaded instead, and every other entity type is inspected as given.
            if ("mscon_reviewtask".equals(entity)) {
                // 审查任务单
                long srcId = bill.getLong("reviewsourceid");
                String srcEntity = bill.getString("reviewsourceentity");
                // Because of the exists check before loadSingle, a zero id, a blank entity name or
                // a missing source leaves inspectBill null, so an empty map is returned.
                if (0 != srcId && StringUtils.isNotEmpty(srcEntity) && QueryServiceHelper.exists(srcEntity, srcId)) {
                    inspectBill = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
                }
            } else {
                // 其他
                inspectBill = bill;
            }
        }
        if (null == inspectBill) {
            logger.info("隐私数据：" + SerializationUtils.toJsonString(privacyInfo));
        	return privacyInfo;
        }
        
        // Keys are business field numbers, including dotted keys such as parta.name that match the
        // property paths read from the bill below; several keys share one value so that either
        // form of a field resolves.
        Map<String, String> privacyData = new HashMap<>();

        //项目
        privacyData.put("project", ResManager.loadKDString("星辰领航者项目","PrivacyStripHelper_0","conc-conbs",new  Object[0]));
        privacyData.put("project.name", ResManager.loadKDString("星辰领航者项目","PrivacyStripHelper_0","conc-conbs",new  Object[0]));
        //基础信息
        privacyData.put("jffc_bizadd", ResManager.loadKDString("北京市顺义区马坡地区100号","PrivacyStripHelper_1","conc-conbs",new  Object[0]));
        privacyData.put("jffc_performadd", ResManager.loadKDString("北京市顺义区后沙峪地区102号","PrivacyStripHelper_2","conc-conbs",new  Object[0]));
        //甲方
        privacyData.put("parta.name", ResManager.loadKDString("蓝海创新科技有限公司","PrivacyStripHelper_3","conc-conbs",new  Object[0]));
        privacyData.put("parta", ResManager.loadKDString("蓝海创新科技有限公司","PrivacyStripHelper_3","conc-conbs",new  Object[0]));
        privacyData.put("paacrmlink", ResManager.loadKDString("赵兴旺","PrivacyStripHelper_4","conc-conbs",new  Object[0]));
        privacyData.put("palinkphone", "+86 138 1234 5678");
        privacyData.put("paaddress", ResManager.loadKDString("中国上海市浦东新区金融大道88号","PrivacyStripHelper_5","conc-conbs",new  Object[0]));
        privacyData.put("paemail", "contact.a@mail.example");
        privacyData.put("papostalcode", "100029");
        privacyData.put("pafax", "+86-10-5555-1234");
        privacyData.put("patxregisterno", "91350100M000100Y7X");
        privacyData.put("pabank", "19135022NH00100Y7X1");
        privacyData.put("pabank.number", "19135022NH00100Y7X1");
        privacyData.put("pabank.name", ResManager.loadKDString("中国工商银行","PrivacyStripHelper_6","conc-conbs",new  Object[0]));
        privacyData.put("paaccountname", ResManager.loadKDString("中国建设银行","PrivacyStripHelper_7","conc-conbs",new  Object[0]));
        privacyData.put("pabankaccount", "19135022NH00100Y7X1");

        //乙方
        privacyData.put("partb.name", ResManager.loadKDString("绿源环保工程集团","PrivacyStripHelper_8","conc-conbs",new  Object[0]));
        privacyData.put("partb", ResManager.loadKDString("绿源环保工程集团","PrivacyStripHelper_8","conc-conbs",new  Object[0]));
        privacyData.put("pbacrmlink", ResManager.loadKDString("钱富贵","PrivacyStripHelper_9","conc-conbs",new  Object[0]));
        privacyData.put("pblinkphone", "+1 (202) 555-0123");
        privacyData.put("pbaddress", ResManager.loadKDString("中国北京市朝阳区黄金商贸街66号","PrivacyStripHelper_10","conc-conbs",new  Object[0]));
        privacyData.put("pbemail", "contact.b@mail.example");
        privacyData.put("pbpostalcode", "200443");
        privacyData.put("pbfax", "+1-212-555-5678");
        privacyData.put("pbtxregisterno", "91320106MA1M9AXN5K");
        privacyData.put("pbbank", "191320106DF7H9AXN5K2");
        privacyData.put("pbbank.number", "191320106DF7H9AXN5K2");
        privacyData.put("pbbank.name", ResManager.loadKDString("中国工商银行","PrivacyStripHelper_6","conc-conbs",new  Object[0]));
        privacyData.put("pbaccountname", ResManager.loadKDString("中国工商银行","PrivacyStripHelper_6","conc-conbs",new  Object[0]));
        privacyData.put("pbbankaccount", "191320106DF7H9AXN5K2");

        //丙方
        privacyData.put("partc.name", ResManager.loadKDString("星辰大海贸易有限公司","PrivacyStripHelper_11","conc-conbs",new  Object[0]));
        privacyData.put("partc", ResManager.loadKDString("星辰大海贸易有限公司","PrivacyStripHelper_11","conc-conbs",new  Object[0]));
        privacyData.put("pcacrmlink", ResManager.loadKDString("孙建国","PrivacyStripHelper_12","conc-conbs",new  Object[0]));
        privacyData.put("pclinkphone", "+44 7700 123 4567");
        privacyData.put("pcaddress", ResManager.loadKDString("中国广东省广州市天河区珠江新城大道666号","PrivacyStripHelper_13","conc-conbs",new  Object[0]));
        privacyData.put("pcemail", "contact.c@mail.example");
        privacyData.put("pcpostalcode", "300030");
        privacyData.put("pcfax", "+44-20-7123-4567");
        privacyData.put("pctxregisterno", "91370102MA3C4D2M8W");
        privacyData.put("pcbank", "191377389MA3C4D2M8W3");
        privacyData.put("pcbank.number", "191377389MA3C4D2M8W3");
        privacyData.put("pcbank.name", ResManager.loadKDString("中国招商银行","PrivacyStripHelper_14","conc-conbs",new  Object[0]));
        privacyData.put("pcaccountname", ResManager.loadKDString("中国招商银行","PrivacyStripHelper_14","conc-conbs",new  Object[0]));
        privacyData.put("pcbankaccount", "191377389MA3C4D2M8W3");

        //丁方
        privacyData.put("partd.name", ResManager.loadKDString("慧眼科技咨询有限公司","PrivacyStripHelper_15","conc-conbs",new  Object[0]));
        privacyData.put("partd", ResManager.loadKDString("慧眼科技咨询有限公司","PrivacyStripHelper_15","conc-conbs",new  Object[0]));
        privacyData.put("pdacrmlink", ResManager.loadKDString("李栋梁","PrivacyStripHelper_16","conc-conbs",new  Object[0]));
        privacyData.put("pdlinkphone", "+81 90 1234 5678");
        privacyData.put("pdaddress", ResManager.loadKDString("中国四川省成都市锦江区春熙路步行街1号","PrivacyStripHelper_17","conc-conbs",new  Object[0]));
        privacyData.put("pdemail", "contact.d@mail.example");
        privacyData.put("pdpostalcode", "410005");
        privacyData.put("pdfax", "+81-3-1234-5678");
        privacyData.put("pdtxregisterno", "91310000691629223W");
        privacyData.put("pdbank", "157890000691629223W4");
        privacyData.put("pdbank.number", "157890000691629223W4");
        privacyData.put("pdbank.name", ResManager.loadKDString("中国农业银行","PrivacyStripHelper_18","conc-conbs",new  Object[0]));
        privacyData.put("pdaccountname", ResManager.loadKDString("中国农业银行","PrivacyStripHelper_18","conc-conbs",new  Object[0]));
        privacyData.put("pdbankaccount", "157890000691629223W4");

        // contform selects how sensitive text is found: A matches bookmark values through the
        // business mapping, and B reads named fields from the bill.
        String contform = inspectBill.getString("contform");
        if ("A".equals(contform)) {
            if (null != bookmarks) {
                logger.info("获取书签中的隐私要素：" + SerializationUtils.toJsonString(bookmarks));
                Map<String, String> varBizFieldMapping = new HashMap<>();
                // 查询业务映射表，获取变量与业务字段的对应关系
                QFilter entityFilter = new QFilter("entity.number", "=", inspectBill.getDataEntityType().getName());
                QFilter enableFilter = new QFilter("enable", "=", "1");
                DynamicObject bizMapping = BusinessDataServiceHelper.loadSingle("mscon_bizmapping", new QFilter[] {entityFilter, enableFilter});
                if (null != bizMapping) {
                    DynamicObjectCollection entrys = bizMapping.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entrys) {
                        DynamicObject vardata = entry.getDynamicObject("vardata");
                        String bizFieldNumber = entry.getString("bizfieldnumber");
                        // Entries without a variable or a field number are skipped; a later entry
                        // for the same variable number overwrites an earlier one.
                        if (null == vardata || StringUtils.isEmpty(bizFieldNumber)) {
                            continue;
                        }
                        String varNumber = vardata.getString("number");
                        varBizFieldMapping.put(varNumber, bizFieldNumber);
                    }
                }
                
                //替换隐私
                for (Map<String, String> bookmark : bookmarks) {
                    // Each bookmark is a map with key and value entries; only text variables,
                    // whose key starts with var_text_, are considered.
                    String key = bookmark.get("key");
                    String value = bookmark.get("value");
                    if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(key)
                        && key.startsWith("var_text_")) {
                        // The variable number is the text after the last underscore:
                        // var_text_amount gives amount, and var_text_my_var gives var.
                        String keyPoint = key.substring(key.lastIndexOf('_') + 1);
                        String bizField = varBizFieldMapping.get(keyPoint);
                        // A bookmark counts only if its variable maps to a field that has an entry
                        // in privacyData, such as paaddress; bookmarks for other fields add
                        // nothing.
                        if (StringUtils.isNotEmpty(bizField) && privacyData.containsKey(bizField)) {
                            // 书签值对应隐私字段，映射为脱敏数据
                            String valueTrim = value.trim();
                            logger.info("检测到隐私字段：" + bizField + ",将替换成“" + valueTrim + "”");
                            // The trimmed bookmark text becomes the key, so values that differ
                            // only in surrounding whitespace share one entry and whitespace-only
                            // text is dropped; for the same text, the last bookmark wins.
                            if (StringUtils.isNotEmpty(valueTrim)) {
                            	privacyInfo.put(valueTrim, privacyData.get(bizField));
							}
                        }
                    }
                }
            }
        } else if ("B".equals(contform)) {
            // 获取合同主体数量
            String partNumber = inspectBill.getString("mainpartamount");
            String[] parts = new String[0];
                if ("1".equals(partNumber)) {
                    parts = part1;
                }
                if ("2".equals(partNumber)) {
                    parts = part2;
                }
                if ("3".equals(partNumber)) {
                    parts = part3;
                }
                for (String part : parts) {
                    // Builds keys such as partb.name, used both as the property path on the bill
                    // and as the privacyData key, so each party's name maps to that party's fixed
                    // company name.
                    String part_nameKey = "part" + part + ".name";
                    String part_name = inspectBill.getString(part_nameKey);
                    if (StringUtils.isNotEmpty(part_name)) {
                    	privacyInfo.put(part_name, privacyData.get(part_nameKey));
                    }
                }
                // The project's name, read through its reference, maps to the project entry,
                // falling back to project.name when that entry is empty.
                String projectName = inspectBill.getString("project.name");
                if (StringUtils.isNotEmpty(projectName)) {
                    String project = privacyData.get("project");
                    if (StringUtils.isNotEmpty(project)) {
                    	privacyInfo.put(projectName, project);
                    } else {
                    	privacyInfo.put(projectName, privacyData.get("project.name"));
                    }
                }
        }
        // The logged map is keyed by the original text taken from the bill or its bookmarks.
        logger.info("隐私数据：" + SerializationUtils.toJsonString(privacyInfo));
        return privacyInfo;
    }
}
