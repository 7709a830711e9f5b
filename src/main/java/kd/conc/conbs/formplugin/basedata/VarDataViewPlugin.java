/*
 * Shows a tree of contract types and fills the entry "entryentity" with the fields and variables
 * of the focused type. After new data is created, treeViewLoad reads enabled, status-C
 * "mscon_type" records and links them into a tree under a synthetic root with id "0". It removes
 * types whose category is bound to "mscon_xcontract", stores the tree JSON in the page cache and
 * invokes "dosearch". afterDoOperation answers "dosearch" by resolving the focused type and
 * rebuilding the entry from three sources: public fields (CON_E), variables (DEF_F) and component
 * fields (CON_C). A tree click also invokes "dosearch", while the search box steps through
 * matching nodes using page-cache keys that persist between calls.
 */
package kd.conc.conbs.formplugin.basedata;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.conc.conbs.business.helper.ContractTypeHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 变量数据查询
 */
public class VarDataViewPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Page-cache key for the big object holding the tree's JSON. It is written at the end of
     * treeViewLoad and read back by getTree.
     */
    private static final String ROOT_NODE = "rootNode";

    /**
     * Id of the synthetic root and parent id given to top-level types; handleEmptyBranchNodes also
     * stops climbing when it reaches this id.
     */
    private static final String ZERO_STR = "0";

    /**
     * Records only the parse failure of the "hideItemKeySet" option in afterDoOperation.
     */
    private static Log log = LogFactory.getLog(VarDataViewPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is hooked only when its key resolves, so a layout without the tree or the
        // search box still opens.
        TreeView tree = (TreeView) this.getView().getControl("treeview");
        if (tree != null) {
            tree.addTreeNodeClickListener(this);
        }
        Search search = (Search) this.getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs the whole tree build, which ends by invoking "dosearch" so the entry is filled as
        // soon as the form opens.
        treeViewLoad();
    }

    /**
     * 搜索
     *
     * @param e 搜索事件
     */
    @Override
    public void search(SearchEnterEvent e) {
        // Pressing Enter repeatedly with the same text walks the matches one at a time; the list
        // and position survive between calls in page-cache keys prefixed with the page id.
        String searchText = e.getText();
        TreeNode rootNode = getTree();
        List<TreeNode> treeNodes = null;
        // 获得查询到的节点，list为模糊查询结果,index为点击搜索按钮查询节点位置
        IPageCache pageCache = getPageCache();
        String pageId = this.getView().getPageId();
        String searchNodesCacheKey = pageId + "_searchNodes";
        String matchNodesCacheKey = pageId + "_matchNodes";
        String oldSearchTextCacheKey = pageId + "_oldSearchText";
        String searchIndexCacheKey = pageId + "_searchIndex";
        // The previous text is read before the current one overwrites it, so the comparison below
        // sees the last search rather than this one.
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // 排除上次查询和本次查询不同的情况，排除查询结果的缓存值为空的情况
        if ((oldSearchText != null && !oldSearchText.equals(searchText)) || StringUtils.isBlank(matchNodesCache)) {
            // Matches come from the cached tree returned by getTree. Both list keys get the same
            // result and the position restarts at 0.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {
            // The same text is searched again, so the stored list is reused, with the match list
            // as the fallback when the search list is blank.
            String searchNodesCache = pageCache.get(searchNodesCacheKey);
            if (StringUtils.isBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // 判断list长度
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
        } else {
            TreeView treeView = this.getView().getControl("treeview");
            // Example with three matches: successive Enters select indexes 0, 1 and 2 and store 3;
            // the fourth Enter finds 3 not below 3, shows "search complete" and stores 0, so the
            // fifth selects the first match again.
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    // The match's parent is expanded with showNode so a nested match becomes
                    // visible before it is focused.
                    treeView.treeNodeClick(treeNodes.get(indexCache).getParentid(), treeNodes.get(indexCache).getId());
                    treeView.showNode(treeNodes.get(indexCache).getParentid());
                    treeView.focusNode(treeNodes.get(indexCache));
                    indexCache++;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(getMsgColsTreeSelectComplete());
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // Without a stored position the first match is selected and the position is left
                // at 0, so the next Enter with the same text selects this first node again.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The list is written back on every non-empty branch so the next Enter with the same
            // text reuses it.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 树节点被点击
     *
     * @param evt TreeNodeEvent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // The clicked id is stored under an unprefixed key, but "dosearch" resolves the type from
        // the tree control's focus state in getShowConTypeId, not from this value.
        getPageCache().put("focusNodeId", nodeId.toString());
        this.getView().invokeOperation("dosearch");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Resolved once for both operations; it may be empty when nothing is focused, or null when
        // no showable type lies below the focus.
        String conTypeId = this.getShowConTypeId();
        switch (operateKey) {
            case "dosearch":
                Set<String> hideItemKeySet;
                FormOperate operate = (FormOperate) args.getSource();
                try {
                    // The operation can carry a JSON set of public-field keys to hide. A missing
                    // value or a parse failure falls back to an empty set, so only the fixed
                    // hidden keys apply.
                    String hideItemKeySetStr = operate.getOption().getVariableValue("hideItemKeySet");
                    if (!ObjectUtils.isEmpty(hideItemKeySetStr)) {
                        hideItemKeySet = SerializationUtils.fromJsonString(hideItemKeySetStr, Set.class);
                    } else {
                        hideItemKeySet = Collections.emptySet();
                    }
                } catch (Exception e) {
                    hideItemKeySet = Collections.emptySet();
                    log.info(e.getMessage(), e);
                }
                // With no resolvable type the entry keeps its previous rows; only the tree is
                // refreshed.
                if (StringUtils.isNotEmpty(conTypeId)) {
                    this.setVarDataByConTypeId(conTypeId, hideItemKeySet);
                }
                this.getView().updateView("treeview");
                break;
            case "opencontype":
                this.openConTypeForm(conTypeId);
                break;
            default:
                break;
        }

    }

    /**
     * 获取当前显示的合同类型的ID
     *
     * @return 合同类型ID
     */
    private String getShowConTypeId() {
        // Returns an empty string when the tree control is missing or has no focus, null when the
        // search below finds no showable node, and otherwise the chosen node's id.
        String conTypeId = kd.bos.util.StringUtils.getEmpty();
        TreeView treeView = (TreeView) this.getControl("treeview");
        if (treeView != null) {
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            if (StringUtils.isNotEmpty(focusNodeId)) {
                TreeNode rootNode = this.getTree();
                TreeNode showNode = rootNode.getTreeNode(focusNodeId);
                // A focus id that is not in the cached tree falls back to the root, so the search
                // starts from the top.
                if (showNode == null || ObjectUtils.isEmpty(showNode) || ObjectUtils.isEmpty(showNode.getId())) {
                    showNode = rootNode;
                }
                // showNode为取第一个满足条件的类别
                showNode = this.getShowNode(showNode);
                if (showNode == null || ObjectUtils.isEmpty(showNode)) {
                    return null;
                }
                conTypeId = showNode.getId();
            }
        }
        return conTypeId;
    }

    /**
     * 沿第一个子节点向下，返回第一个满足条件的节点
     *
     * @param node 节点
     * @return showNode
     */
    private TreeNode getShowNode(TreeNode node) {
        if (ObjectUtils.isEmpty(node)) {
            return null;
        }
        // The data is the Boolean isShow flag set when treeViewLoad built the node; a null value
        // counts as false.
        Boolean isShow = (Boolean) node.getData();
        if (ObjectUtils.isEmpty(isShow)) {
            isShow = false;
        }
        if (isShow) {
            return node;
        }
        List<TreeNode> children = node.getChildren();
        if (ObjectUtils.isEmpty(children)) {
            return null;
        }
        // Only the first child is followed. If that chain never reaches a flagged node, the result
        // is null even when a later sibling is flagged.
        return this.getShowNode(children.get(0));
    }

    /**
     * 根据合同类别，给分录赋值
     *
     * @param conTypeId 合同类别ID
     */
    private void setVarDataByConTypeId(String conTypeId, Set<String> hideItemKeySet) {
        // Long.valueOf requires a numeric id; ids from the tree are primary-key strings or the
        // root's "0".
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(conTypeId));
        DynamicObject conType = BusinessDataServiceHelper.loadSingleFromCache("mscon_type", qFilter.toArray());
        // An unknown type returns before the entry is cleared, so the old rows stay on screen.
        if (conType == null) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The entry is cleared and rebuilt in a fixed order: public fields first, then variables,
        // then component fields, which is the order the rows appear.
        entryEntity.clear();
        this.addStaticFieldToEntryEntity(conType, entryEntity, hideItemKeySet);
        this.addDynamicFieldToEntryEntity(conType, entryEntity);
        this.addComponentFieldToEntryEntity(conType, entryEntity);
        this.getView().updateView("entryentity");
    }

    /**
     * 向分录的字段列表中添加公有字段
     *
     * @param conType     合同类型
     * @param entryEntity 分录集合
     */
    private void addStaticFieldToEntryEntity(DynamicObject conType, DynamicObjectCollection entryEntity, Set<String> hideItemKeySet) {
        // 要展示的字段类型
        Set<String> showItemTypeSet = new HashSet<>(Arrays.asList("FIELDAP", "ENTRYFIELDAP", "FLATFIELDAP"));
        // 固定不展示的公有字段
        Set<String> defaultHideItemKeySet = new HashSet<>(new HashSet<>(Arrays.asList("contstatus1", "contstatus2", "contstatus3", "percent")));
        // The caller's hidden keys are merged with the four fixed keys, so both filter the public
        // fields below.
        defaultHideItemKeySet.addAll(hideItemKeySet);
        // 判断字段是否开启，根据类别绑定的单据
        String entityNumber = conType.getString("category.entity.number");
        Map<String, Boolean> itemKeyAndVisibleMap = new HashMap<>();
        if (StringUtils.isNotEmpty(entityNumber)) {
            itemKeyAndVisibleMap = ContractTypeHelper.getVisibleInfo(entityNumber);
        }
        DynamicObjectCollection treeEntryEntity = conType.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject entryRow : treeEntryEntity) {
            boolean hidden = entryRow.getBoolean("hidden");
            String itemType = entryRow.getString("itemtype");
            String itemKey = entryRow.getString("itemkey");
            if (!hidden
                    && !ObjectUtils.isEmpty(itemType)
                    && showItemTypeSet.contains(itemType)
                    && !defaultHideItemKeySet.contains(itemKey)) {
                // 判断字段是否开启
                if (itemKeyAndVisibleMap.size() > 0) {
                    Boolean visible = itemKeyAndVisibleMap.getOrDefault(itemKey, false);
                    if (!visible) {
                        continue;
                    }
                }
                // Each kept row becomes one entry line with number taken from the item key, name
                // from the item name, and kind "CON_E".
                DynamicObject newEntry = entryEntity.addNew();
                newEntry.set("number", entryRow.get("itemkey"));
                newEntry.set("name", entryRow.get("itemname"));
                newEntry.set("fieldkind", "CON_E");
            }
        }
    }

    /**
     * Adds one "DEF_F" row for each dynamic-entry variable that is marked visible on the type and
     * is still enabled and in status C as a variable record.
     */
    private void addDynamicFieldToEntryEntity(DynamicObject conType, DynamicObjectCollection entryEntity) {
        DynamicObjectCollection dynamicEntryEntity = conType.getDynamicObjectCollection("dynamicentryentity");
        // All variable ids are checked in a single query; the ids returned form the set that rows
        // must belong to.
        List<Long> varIdList = dynamicEntryEntity.stream().map(it -> it.getLong("varnumber.id")).collect(Collectors.toList());
        QFilter varFilter = new QFilter("id", "in", varIdList);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection visibleVarList = QueryServiceHelper.query("mscon_vardata", "id", new QFilter[]{varFilter, statusFilter, enableFilter});
        Set<Long> visibleVarIdSet = visibleVarList.stream().map(it -> it.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject entryRow : dynamicEntryEntity) {
            Long varId = entryRow.getLong("varnumber.id");
            String varVisible = entryRow.getString("varvisible");
            // A row needs a non-empty varvisible value and a variable id present in the enabled
            // set; the number and name are copied from the variable itself.
            if (!ObjectUtils.isEmpty(varVisible) && visibleVarIdSet.contains(varId)) {
                DynamicObject newEntry = entryEntity.addNew();
                newEntry.set("number", entryRow.get("varnumber.number"));
                newEntry.set("name", entryRow.get("varnumber.name"));
                newEntry.set("fieldkind", "DEF_F");
            }
        }
    }

    /**
     * Adds "CON_C" rows for each component attached to the type. Unlike public fields, neither the
     * fixed hidden keys nor the caller's hideItemKeySet filter these rows.
     */
    private void addComponentFieldToEntryEntity(DynamicObject conType, DynamicObjectCollection entryEntity) {
        // 要展示的字段类型
        Set<String> showItemTypeSet = new HashSet<>(Arrays.asList("FIELDAP", "ENTRYFIELDAP", "FLATFIELDAP"));
        DynamicObjectCollection componentEntryEntity = conType.getDynamicObjectCollection("componententry");
        for (DynamicObject entryRow : componentEntryEntity) {
            DynamicObject componentDefine = entryRow.getDynamicObject("component");
            // Each component row is followed through its definition to the component entity, whose
            // number selects the visibility map.
            DynamicObject component = componentDefine.getDynamicObject("componententity");
            String entityNumber = component.getString("number");
            // The visibility map is looked up again for each component, with the same rule as for
            // public fields: an empty map skips the check, and keys missing from a non-empty map
            // are hidden.
            Map<String, Boolean> itemKeyAndVisibleMap = new HashMap<>();
            if (StringUtils.isNotEmpty(entityNumber)) {
                itemKeyAndVisibleMap = ContractTypeHelper.getVisibleInfo(entityNumber);
            }
            DynamicObjectCollection componentFieldEntry = entryRow.getDynamicObjectCollection("componententry_d");
            for (DynamicObject row : componentFieldEntry) {
                boolean hidden = row.getBoolean("ishidden");
                String itemType = row.getString("fieldkind");
                String itemKey = row.getString("fieldkey");
                if (!hidden
                        && !ObjectUtils.isEmpty(itemType)
                        && showItemTypeSet.contains(itemType)) {
                    // 判断字段是否开启
                    if (itemKeyAndVisibleMap.size() > 0) {
                        Boolean visible = itemKeyAndVisibleMap.getOrDefault(itemKey, false);
                        if (!visible) {
                            continue;
                        }
                    }
                    // Field key and field name become the row's number and name.
                    DynamicObject newEntry = entryEntity.addNew();
                    newEntry.set("number", row.get("fieldkey"));
                    newEntry.set("name", row.get("fieldname"));
                    newEntry.set("fieldkind", "CON_C");
                }
            }
        }
    }

    /**
     * 加载合同类型树，外部可传入要聚焦的合同类型id
     */
    private void treeViewLoad() {
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        Object contractTypeIdObj = showParameter.getCustomParam("contractTypeId");
        // 0 stands for "no type requested", so the focus check below ignores it.
        Long contractTypeId = 0L;
        if (contractTypeIdObj != null) {
            // The custom parameter is parsed through its string form, so both numeric and string
            // values are accepted.
            contractTypeId = Long.valueOf(showParameter.getCustomParam("contractTypeId").toString());
        }
        TreeNode focusNode = null;
        // Only enabled types in status C are shown. When organisation ids are passed, the
        // base-data permission filter for those organisations is added through filter.and.
        QFilter filter = new QFilter("status", "=", "C").and("enable", "=", "1");
        List<Long> orgIds = (List<Long>) showParameter.getCustomParam("orgIds");
        if (orgIds != null && !orgIds.isEmpty()) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("mscon_type", orgIds, true);
            if (baseDataFilter != null) {
                // 以基础资料权限的方式取数据
                filter.and(baseDataFilter);
            }
        }
        // Types are requested in ascending creation time, with the parent and category references
        // loaded for building nodes.
        Map<Object, DynamicObject> conTypeMap = BusinessDataServiceHelper.loadFromCache("mscon_type",
                "number,name,longnumber,level,parent,isleaf,category",
                filter.toArray(),
                "createtime asc");
        TreeView treeView = (TreeView) this.getControl("treeview");
        treeView.setCustomeStyles("fs:55");
        Map<String, Object> ctrl = new HashMap();
        ctrl.put("fs", "18");
        this.getView().updateControlMetadata("treeview", ctrl);

        // On the first call the page cache holds no tree, so getTree returns a fresh root with id
        // "0".
        TreeNode rootNode = getTree();
        rootNode.setIsOpened(true);
        List<TreeNode> treeNodes = new ArrayList<>(16);
        if (conTypeMap.size() > 0) {
            for (DynamicObject data : conTypeMap.values()) {
                String entityNumber = kd.bos.util.StringUtils.getEmpty();
                Long pkValue = (Long) data.getPkValue();
                String name = data.getLocaleString("name").getLocaleValue();
                DynamicObject parent = data.getDynamicObject("parent");
                DynamicObject category = data.getDynamicObject("category");
                if (!ObjectUtils.isEmpty(category)) {
                    entityNumber = category.getString("entity.number");
                }
                // A type is showable only when its category is bound to an entity other than
                // "mscon_xcontract". A type with no category, or one bound to "mscon_xcontract",
                // gets false.
                boolean isShow = !ObjectUtils.isEmpty(entityNumber) && !"mscon_xcontract".equals(entityNumber);
                TreeNode node;
                // Top-level types take "0" as their parent id so convertTree hangs them directly
                // under the root.
                if (parent == null) {
                    node = new TreeNode(ZERO_STR, pkValue.toString(), name, false, isShow);
                } else {
                    node = new TreeNode(parent.getPkValue().toString(), pkValue.toString(), name, false, isShow);
                }
                // A type becomes the focus node only when a non-zero id was passed and matches
                // this type's key.
                if (pkValue.equals(contractTypeId) && !contractTypeId.equals(0L)) {
                    focusNode = node;
                }
                treeNodes.add(node);
            }
            // 1. 先获取所有需要显示的合同类型
            // 2. 获取上次显示的合同类型的IDList
            // 3. 从旧IDList中减去新IDList得到删除列表
            // 4. 从新IDList中减去旧IDList得到增加列表(要显示的)
            String treeNodesStr = this.getPageCache().get("info");
            if (!ObjectUtils.isEmpty(treeNodesStr)) {
                List<LinkedHashMap> oldTreeNodes = SerializationUtils.fromJsonString(treeNodesStr, List.class);
                if (!ObjectUtils.isEmpty(oldTreeNodes)) {
                    this.updateTreeView(treeView, treeNodes, oldTreeNodes);
                }
            }
            this.getPageCache().put("info", SerializationUtils.toJsonString(treeNodes));

            // The nodes are linked into the root first, and types of "mscon_xcontract" categories
            // are pruned after that, so the pruning works on the linked tree.
            convertTree(treeNodes, rootNode);
            handleTreeNodeList(getSatisfyCurrEntityContType(), treeNodes, rootNode);
            treeView.addNode(rootNode);
        }

        // Without a matching requested type the root is focused, so getShowConTypeId descends from
        // the top to the first showable type.
        if (focusNode != null) {
            treeView.focusNode(focusNode);
        } else {
            treeView.focusNode(rootNode);
        }
        this.getPageCache().put("focusNodeId", ZERO_STR);
        // The tree is cached after linking and pruning, so search and getShowConTypeId see the
        // same shape as the control.
        this.getPageCache().putBigObject(ROOT_NODE, JSON.toJSONString(rootNode));
        // Fills the entry for the initial focus through afterDoOperation.
        this.getView().invokeOperation("dosearch");
    }

    /**
     * 比较之前显示和现在需要显示的合同类型
     *
     * @param treeView     树形控件
     * @param treeNodes    现在需要显示的合同类型
     * @param oldTreeNodes 原先显示的合同类型
     */
    private void updateTreeView(TreeView treeView, List<TreeNode> treeNodes, List<LinkedHashMap> oldTreeNodes) {
        // Old nodes come back from JSON as maps, so their id is read by key rather than through
        // TreeNode.
        List<String> oldTreeNodeIds = oldTreeNodes.stream().map(it -> it.get("id").toString()).collect(Collectors.toList());
        List<String> treeNodeIds = treeNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
        List<String> tmpOldTreeNodeIds = new ArrayList<>(oldTreeNodeIds);
        // Example: old ids [1, 2, 3] and new ids [2, 3, 4] delete 1 from the control and add 4,
        // but only when its showable flag is true.
        tmpOldTreeNodeIds.removeAll(treeNodeIds);
        if (!ObjectUtils.isEmpty(tmpOldTreeNodeIds)) {
            treeView.deleteNodes(tmpOldTreeNodeIds);
        }
        List<String> tmpTreeNodeIds = new ArrayList<>(treeNodeIds);
        tmpTreeNodeIds.removeAll(oldTreeNodeIds);
        if (!ObjectUtils.isEmpty(tmpTreeNodeIds)) {
            List<TreeNode> tmpTreeNodes = treeNodes.stream().filter(it -> tmpTreeNodeIds.contains(it.getId()) && (Boolean) it.getData()).collect(Collectors.toList());
            treeView.addNodes(tmpTreeNodes);
        }
    }

    public static void handleTreeNodeList(Map<Long, Boolean> xContTypeId, List<TreeNode> nodes, TreeNode rootNode) {
        // Returns at once when there are no nodes or no types of "mscon_xcontract" categories.
        if (ObjectUtils.isEmpty(nodes) || ObjectUtils.isEmpty(xContTypeId)) {
            return;
        }
        // Node ids must be unique, because Collectors.toMap throws IllegalStateException on a
        // duplicate key.
        Map<String, String> idParentMap = nodes.stream().collect(Collectors.toMap(TreeNode::getId, TreeNode::getParentid));
        Map<String, TreeNode> idMap = nodes.stream().collect(Collectors.toMap(TreeNode::getId, node -> node));
        // 符合条件的叶子节点
        Set<Long> leafXConTypeIdSet = new HashSet<>(8);
        // 符合条件的分支节点
        Set<Long> branchXConTypeIdSet = new HashSet<>(8);
        // The map value is the type's isleaf flag, which sorts the types into leaf and branch
        // sets.
        for (Map.Entry<Long, Boolean> entry : xContTypeId.entrySet()) {
            if (entry.getValue()) {
                leafXConTypeIdSet.add(entry.getKey());
            } else {
                branchXConTypeIdSet.add(entry.getKey());
            }
        }

        // Each leaf is removed from the root's subtree, and its parent chain is then checked for
        // branches left empty.
        for (Long id : leafXConTypeIdSet) {
            // 先删除叶子节点
            rootNode.deleteChildNode(String.valueOf(id));
            // 对叶子节点的父节点处理
            String parentId = idParentMap.get(String.valueOf(id));
            handleEmptyBranchNodes(parentId, rootNode, idParentMap, idMap, leafXConTypeIdSet, branchXConTypeIdSet);
        }
        // 对分支节点的父节点处理
        for (Long id : branchXConTypeIdSet) {
            // For branch types the check starts at the branch node itself rather than its parent.
            String parentId = id.toString();
            handleEmptyBranchNodes(parentId, rootNode, idParentMap, idMap, leafXConTypeIdSet, branchXConTypeIdSet);
        }
    }

    /**
     * 递归向上，标识/删除空的分支节点
     *
     * @param parentId             开始父ID
     * @param rootNode             根节点
     * @param idParentMap          合同类型与父ID Map
     * @param idMap                合同类型 Map
     * @param leafXConTypeIdSet    叶子节点合同类型ID
     * @param branchXConTypeIdSet  分支节点合同类型ID
     */
    private static void handleEmptyBranchNodes(String parentId, TreeNode rootNode, Map<String, String> idParentMap, Map<String, TreeNode> idMap, Set<Long> leafXConTypeIdSet, Set<Long> branchXConTypeIdSet) {
        // 当前节点的父节点
        // 当前节点为空，不再操作
        while (!(parentId == null || parentId.equals(ZERO_STR))) {
            // 父节点Map(id,node)中有才处理，防止空指针
            TreeNode node = idMap.get(parentId);
            // The nodes in idMap are the same objects linked by convertTree, so their children
            // reflect deletions already made under the root.
            if (node != null) {
                List<TreeNode> children = node.getChildren();
                boolean isEmpty = false;
                if (!ObjectUtils.isEmpty(children)) {
                    // A branch counts as empty when it has no children or when every child id is
                    // in the leaf set. Example: children {5, 6} with leaf set {5, 6, 9} leave
                    // nothing, so the branch is empty.
                    Set<Long> childrenIds = children.stream().map(x -> Long.valueOf(x.getId())).collect(Collectors.toSet());
                    childrenIds.removeAll(leafXConTypeIdSet);
                    if (ObjectUtils.isEmpty(childrenIds)) {
                        // 子节点全为符合条件的叶子节点时为空
                        isEmpty = true;
                    }
                } else {
                    isEmpty = true;
                }
                // 当前父节点下的子节点全为符合条件的叶子节点，构成了空的分支
                if (isEmpty) {
                    // 如果是原先分支中的节点，关系只需要全部取消，删除子节点和下挂节点
                    if (branchXConTypeIdSet.contains(Long.valueOf(parentId))) {
                        rootNode.deleteChildNode(parentId);
                    } else {
                        node.setLeaf(true);
                        node.setChildren(null);
                    }
                }
            }
            // 沿父节点递归向上,被遍历的节点中如果不属于原先分支中的节点，就停止遍历
            if (!branchXConTypeIdSet.contains(Long.valueOf(parentId))) {
                break;
            }
            parentId = idParentMap.get(parentId);
        }
    }

    /**
     * Works in two steps: it finds enabled, status-C categories whose entity is "mscon_xcontract",
     * then loads the enabled, status-C types of those categories, keyed by id, with their isleaf
     * flag.
     */
    public static Map<Long, Boolean> getSatisfyCurrEntityContType() {
        Map<Long, Boolean> xConTypeIdAndIsLeafMap = new HashMap<>(8);
        QFilter qFilter = new QFilter("entity.id", "=", "mscon_xcontract");
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        Set<Long> ids = new HashSet<>();
        Map<Object, DynamicObject> categoryMap = BusinessDataServiceHelper.loadFromCache("mscon_category", "id", new QFilter[]{qFilter});
        if (categoryMap.size() > 0) {
            for (DynamicObject category : categoryMap.values()) {
                ids.add((Long) category.getPkValue());
            }
        }
        // With no such category the method returns an immutable empty map, which
        // handleTreeNodeList treats as "nothing to prune".
        if (ids.size() <= 0) {
            return Collections.emptyMap();
        }
        QFilter conTypeFilter = new QFilter("category.id", "in", ids);
        conTypeFilter.and("enable", "=", "1");
        conTypeFilter.and("status", "=", "C");
        Map<Object, DynamicObject> conTypeMap = BusinessDataServiceHelper.loadFromCache("mscon_type", "id, isleaf", new QFilter[]{conTypeFilter});
        if (conTypeMap != null && conTypeMap.size() > 0) {
            for (DynamicObject conType : conTypeMap.values()) {
                xConTypeIdAndIsLeafMap.put((Long) conType.getPkValue(), conType.getBoolean("isleaf"));
            }
        }
        return xConTypeIdAndIsLeafMap;
    }

    /**
     * 从顶端节点开始添加树
     *
     * @param treeList 树数组
     * @param rootNode 顶端节点
     */
    public static void convertTree(List<TreeNode> treeList, TreeNode rootNode) {
        // Every pair of nodes is compared, so each node is attached once to the node whose id
        // equals its parent id. Nodes whose parent is neither the root nor in the list, for
        // example a filtered-out parent, stay unattached.
        for (TreeNode node : treeList) {
            if (node.getParentid().equals(rootNode.getId())) {
                rootNode.addChild(node);
            }
            for (TreeNode tree : treeList) {
                if (tree.getParentid().equals(node.getId())) {
                    node.addChild(tree);
                }
            }
        }
    }

    /**
     * 打开合同类别
     *
     * @param conTypeId 合同类别ID
     */
    private void openConTypeForm(String conTypeId) {
        // An empty or null id opens nothing.
        if (ObjectUtils.isEmpty(conTypeId)) {
            return;
        }
        // Opens the type's own form read-only in a new main tab, keyed by the primary key taken
        // from the tree.
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("mscon_type");
        bsp.setStatus(OperationStatus.VIEW);
        bsp.setPkId(conTypeId);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(bsp);
    }

    /**
     * 获取树
     *
     * @return rootNode,若获取到为空，再新建一个
     */
    private TreeNode getTree() {
        // Each call parses the cached JSON into new objects, so changes to the returned tree
        // persist only when written back, as treeViewLoad does.
        String rootNodeStr = this.getPageCache().getBigObject(ROOT_NODE);
        TreeNode rootNode = null;
        if (!ObjectUtils.isEmpty(rootNodeStr)) {
            rootNode = JSON.parseObject(rootNodeStr, TreeNode.class);
        }
        if (rootNode == null) {
            // The fallback root has id "0", no parent and a false data flag, so getShowNode always
            // descends past it.
            return new TreeNode(null, ZERO_STR, ResManager.loadKDString("全部类型", "VarDataViewPlugin_0", "conc-conbs"), true, false);
        } else {
            return rootNode;
        }
    }

    /**
     * Tip shown when the search text matches no node.
     */
    private static String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("已完成搜索，没有找到搜索项。", "VarDataViewPlugin_1", "conc-conbs");
    }

    /**
     * Tip shown when the search position has passed the last match, just before it restarts at the
     * first.
     */
    private static String getMsgColsTreeSelectComplete() {
        return ResManager.loadKDString("已完成搜索", "VarDataViewPlugin_2", "conc-conbs");
    }
}
