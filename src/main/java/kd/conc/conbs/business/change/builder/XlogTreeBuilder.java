/*
 * Turns the change logs of one bill into a display tree. The bill is the root, with header fields
 * and entries under it, one node per row under each entry ordered by row number, the changed
 * fields under each row, and value nodes under each field. A build loads the logs into allLog and
 * derives the field hierarchy from the logged field keys. It then recurses through buildTreeNode
 * and buildEntryTreeNode, which call each other one level at a time. allLog, dataEntityType and
 * isLastest are instance state set or read during a build, so the private helpers rely on
 * buildChangeContentTree having run first.
 */
package kd.conc.conbs.business.change.builder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.change.pojo.LevelFieldsInfo;
import kd.conc.conbs.business.change.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @description 把日志构建成一颗树
 */
public class XlogTreeBuilder {

    /**
     * Its string form is the root node id, which prefixes the log keys of top-level entries; for
     * example, srcId 100 and entry key "entry" are looked up as "100entry".
     */
    private Object srcId;

    /**
     * When set, logs come from getXBillLogsById for this id, and isLastest is not passed to the
     * query.
     */
    private Object xId;

    /**
     * Resolves the field hierarchy and the metadata whose property display names label the nodes.
     */
    private String entityId;

    private String xlogEntityId;

    /**
     * 唯一键-行号的映射关系
     */
    private Map<String,Integer> rowIdSeqInfo;

    /**
     * True shows only the first log per field as current and previous values; false lists every
     * log. buildAllVerTree sets it to false and nothing resets it, so a later buildLastestVerTree
     * on the same instance still lists all versions.
     */
    private boolean isLastest = true;

    /**
     * Keyed by field key for header changes and by parent node id plus entry key for entry rows;
     * replaced on every build.
     */
    private Map<String,List<LogEntryInfo>> allLog;

    /**
     * 实体的数据结构
     */
    private MainEntityType dataEntityType;

    /**
     * Label prefix for the after value.
     */
    private String curversionName = ResManager.loadKDString("当前版本", "XlogTreeBuilder_0",
            "conc-conbs");

    /**
     * Label prefix for the before value.
     */
    private String lastVersionName = ResManager.loadKDString("上一版本","XlogTreeBuilder_1",
            "conc-conbs");


    public XlogTreeBuilder(Object srcId, String entityId,Map<String,Integer> rowIdSeqInfo,String xlogEntityId) {
        this.srcId = srcId;
        this.entityId = entityId;
        this.rowIdSeqInfo = rowIdSeqInfo;
        this.xlogEntityId = xlogEntityId;
    }

    public XlogTreeBuilder(Object srcId, Object xId, String entityId,Map<String,Integer> rowIdSeqInfo,String xlogEntityId) {
        this.srcId = srcId;
        this.xId = xId;
        this.entityId = entityId;
        this.rowIdSeqInfo = rowIdSeqInfo;
        this.xlogEntityId = xlogEntityId;
    }

    /**
     * 构建展示最后一个版本变更的树
     */
    public TreeNode buildLastestVerTree(){
        return buildChangeContentTree();
    }

    /**
     * 构建展示所有版本变更的树
     */
    public TreeNode buildAllVerTree(){
        // Must be set before building, because both the log query and setVerNode read it.
        isLastest = Boolean.FALSE;
        return buildChangeContentTree();
    }

    private TreeNode  buildChangeContentTree(){

        if(xId != null){
            allLog = XlogHelper.getXBillLogsById(srcId,xId,xlogEntityId);
        }else{
            allLog = XlogHelper.getXLogsById(srcId,xlogEntityId,isLastest);
        }

        // The field keys found in the logs decide which header fields and entries the hierarchy
        // holds; with no logs the set is empty.
        Set<String> allFields = getAllFields(allLog);

        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(entityId,allFields);

        dataEntityType = EntityMetadataCache.getDataEntityType(entityId);

        LocaleString displayName = dataEntityType.getDisplayName();

        TreeNode root = new TreeNode("",String.valueOf(srcId),displayName.toString());
        // With no hierarchy or no logs, only the bare root is returned.
        if(levelFields != null && allLog != null && allLog.size() > 0){
            buildTreeNode(root,levelFields);
        }
        return root;
    }

    private void  buildTreeNode(TreeNode root, LevelFieldsInfo levelFields){

        // A null parent key marks the header level: each header field reads its logs directly
        // under its field key, and top-level entries then hang under the root.
        if(levelFields.getParentApKey() == null){
            for(String field : levelFields.getFields()){
                IDataEntityProperty property = dataEntityType.findProperty(field);
                TreeNode fieldNode = new TreeNode(root.getId(),root.getId()+field,property.getDisplayName().toString());
                List<LogEntryInfo> logs = allLog.get(field);
                setVerNode(fieldNode,logs);
                root.addChild(fieldNode);
            }
            List<LevelFieldsInfo> nextLeves = levelFields.getNextLeves();
            buildEntryTreeNode(root,nextLeves);

        }else{
            // At entry level, root is the entry node, and its id is the log key set by
            // buildEntryTreeNode, so this list holds every row of that entry under that parent.
            List<LogEntryInfo> logEntryInfos = allLog.get(root.getId());
            Map<Integer,List<LogEntryInfo>> logEntryMap = new LinkedHashMap<>(8);
            for(LogEntryInfo entryinfo : logEntryInfos){
                Integer rowNum = rowIdSeqInfo.get(entryinfo.getRowid());
                // Logs for rows missing from rowIdSeqInfo are dropped, so such rows get no node.
                if(rowNum == null){
                    continue;
                }
                List<LogEntryInfo> infos = logEntryMap.computeIfAbsent(rowNum,k-> new ArrayList<>());
                infos.add(entryinfo);
            }
            // Rows are sorted by ascending row number; for example, rows 3, 1, 2 in log order are
            // shown as 1, 2, 3.
            Map<Integer,List<LogEntryInfo>> sortedMap = new TreeMap<>(logEntryMap);

            for(Iterator<Map.Entry<Integer, List<LogEntryInfo>> > it = sortedMap.entrySet().iterator();it.hasNext();){  // map集合迭代
                Map.Entry<Integer, List<LogEntryInfo>> row = it.next();   //遍历一行行

                List<LogEntryInfo> logInfos = row.getValue();
                if(logInfos == null || logInfos.size() == 0){
                    continue;
                }

                Integer rowNum = row.getKey();
                // All logs in a group share one row, so the first one supplies the row id, which
                // becomes the row node id and the prefix for its field ids and sub-entry keys.
                String rowid = logInfos.get(0).getRowid();
                /**
                 * 行按行号顺序创建树节点
                 */
                String rowName = String.format(ResManager.loadKDString("第%1$s行", "XlogTreeBuilder_2",
                        "conc-conbs"),rowNum);
                TreeNode rowNode = new TreeNode(root.getId(),rowid,rowName);
                // Only the first log decides whether the row is labelled as added or deleted; any
                // other type keeps the plain label.
                if(BizChangeTypeEnum.ADDNEW.getValue().equals(logInfos.get(0).getChangetype())){
                    rowName = String.format(ResManager.loadKDString("第%1$s行（增行）", "XlogTreeBuilder_3",
                            "conc-conbs"),rowNum);
                    rowNode.setText(rowName);
                    rowNode.setColor("green");
                }
                if(BizChangeTypeEnum.CANCEL.getValue().equals(logInfos.get(0).getChangetype())){
                    rowName = String.format(ResManager.loadKDString("第%1$s行（删行）", "XlogTreeBuilder_4",
                            "conc-conbs"),rowNum);
                    rowNode.setText(rowName);
                    rowNode.setColor("red");
                }

                /**
                 * 行内的变更字段根据数据库查询的属性顺序建立节点树
                 */
                Map<String,List<LogEntryInfo>> fieldsmap = new LinkedHashMap<>(8);
                for(LogEntryInfo logInfo : logInfos){
                    // Logs with a blank field key add no field node, though their row node is
                    // still created.
                    if(StringUtils.isNotBlank(logInfo.getFieldkey())){
                        List<LogEntryInfo> logs = fieldsmap.computeIfAbsent(logInfo.getFieldkey(),k-> new ArrayList<>());
                        if(logs!= null){
                            logs.add(logInfo);
                        }
                    }
                }

                for(Iterator<Map.Entry<String, List<LogEntryInfo>> > fieldIt = fieldsmap.entrySet().iterator();fieldIt.hasNext();){  // map集合迭代
                    Map.Entry<String, List<LogEntryInfo>> fieldRow = fieldIt.next();
                    IDataEntityProperty property = dataEntityType.findProperty(fieldRow.getKey());
                    List<LogEntryInfo> logs = fieldRow.getValue();
                    //在具体行中找创建字段节点
                    TreeNode fieldNode = new TreeNode(rowNode.getId(),rowid+fieldRow.getKey(),property.getDisplayName().toString());
                    setVerNode(fieldNode,logs);
                    rowNode.addChild(fieldNode);  //把字段节点放到对应的行节点
                }

                root.addChild(rowNode);   //把新建的行节点放到节点树上
                //处理嵌套的子分录树
                List<LevelFieldsInfo> nextLeves = levelFields.getNextLeves();
                // Sub-entries are looked up under the row id; for example, row id 1001 and
                // sub-entry key "sub" give log key "1001sub".
                if(nextLeves != null && nextLeves.size() > 0){
                    buildEntryTreeNode(rowNode,nextLeves);
                }
            }
        }
    }

    private void  buildEntryTreeNode(TreeNode root, List<LevelFieldsInfo> nextLeves){
        if (CommonUtils.isNull(nextLeves)) {
            return;
        }
        for(LevelFieldsInfo levelInfo : nextLeves){
            String logKey = root.getId()+levelInfo.getCurrentApKey();
            // An entry with no logs under this parent is skipped, so no empty entry node appears.
            if(allLog.get(logKey) == null){
                continue;
            }
            IDataEntityProperty property = dataEntityType.findProperty(levelInfo.getCurrentApKey());
            // The node id is the log key, which buildTreeNode then uses to fetch this entry's
            // logs.
            TreeNode node = new TreeNode(root.getId(),logKey,property.getDisplayName().toString());
            root.addChild(node);

            //递归迭代
            buildTreeNode(node,levelInfo);
        }
    }

    private  void setVerNode(TreeNode fieldNode,List<LogEntryInfo> logs){
        if(isLastest){
            // Latest mode reads only the first log in the list.
            LogEntryInfo log = logs.get(0);
            // An update shows the current value and then the previous value, an add shows only the
            // current value and a cancel only the previous; any other type adds no child.
            if(ChangeTypeEnum.UPDATE.getValue().equals(log.getChangetype())){
                TreeNode verNode0 =  new TreeNode(fieldNode.getId(),fieldNode.getId()+log.getVersion()+"after",curversionName+" : "+log.getAfterValue());
                TreeNode verNode1 =  new TreeNode(fieldNode.getId(),fieldNode.getId()+log.getVersion()+"before",lastVersionName+" : "+log.getBeforeValue());
                fieldNode.addChild(verNode0);
                fieldNode.addChild(verNode1);
            }
            if(ChangeTypeEnum.ADDNEW.getValue().equals(log.getChangetype())){
                TreeNode verNode0 =  new TreeNode(fieldNode.getId(),fieldNode.getId()+log.getVersion()+"after",curversionName+" : "+log.getAfterValue());
                fieldNode.addChild(verNode0);
            }
            if(ChangeTypeEnum.CANCEL.getValue().equals(log.getChangetype())){
                TreeNode verNode1 =  new TreeNode(fieldNode.getId(),fieldNode.getId()+log.getVersion()+"before",lastVersionName+" : "+log.getBeforeValue());
                fieldNode.addChild(verNode1);
            }

        }else{
            // All-versions mode adds one node per log in list order, labelled with the version
            // pattern filled with the log's version, then " : " and the after value.
            for(LogEntryInfo log : logs){
                String versionName = String.format(ResManager.loadKDString("第%1$s版", "XlogTreeBuilder_5",
                        "conc-conbs"),log.getVersion());

                TreeNode verNode = new TreeNode(fieldNode.getId(),fieldNode.getId()+log.getVersion(),versionName+" : "+log.getAfterValue());
                fieldNode.addChild(verNode);
            }
        }
    }

    private Set<String> getAllFields(Map<String,List<LogEntryInfo>> allLog){
        // Keeps field keys in first-seen order and drops duplicates.
        Set<String> fields = new LinkedHashSet<>(8);
        if(allLog == null || allLog.size() == 0){
            return fields;
        }
        for(Iterator<Map.Entry<String, List<LogEntryInfo>> > it = allLog.entrySet().iterator();it.hasNext();){
            Map.Entry<String, List<LogEntryInfo>> row = it.next();
            List<LogEntryInfo> infos = row.getValue();
            for(LogEntryInfo info : infos){
                fields.add(info.getFieldkey());
            }
        }
        return fields;
    }
}
