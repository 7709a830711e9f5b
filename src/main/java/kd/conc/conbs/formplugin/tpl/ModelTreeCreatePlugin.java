/*
 * Lets the user pick a contract template from a bill list, filtered by a tree of contract types,
 * and returns the choice to the parent view. The tree is built from enabled, status "C" types that
 * pass the org's base-data filter. Leaf types whose category belongs to another entity are then
 * pruned, along with parents left with no remaining children. Tree clicks, searches, org changes
 * and some row clicks store a node id under "focusNodeId" in the page cache and invoke "dofre".
 * Preview opens the template's first attachment in a modal, and its close callback can trigger
 * "confirmop". Confirming resolves a leaf contract type and hands serialized ContractCreateData
 * back to the parent.
 */
package kd.conc.conbs.formplugin.tpl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.common.enums.CreateTypeEnum;
import kd.conc.conbs.common.pojo.ContractCreateData;

/**
 * 合同选择器插件
 */
public class ModelTreeCreatePlugin extends AbstractFormPlugin implements TreeNodeClickListener,
        SearchEnterListener, ListRowClickListener {

    /**
     * Page-cache key for the pruned tree, stored as JSON by treeviewLoad. searchTreeNode and
     * getContTypeId parse it back to check whether a node survived pruning.
     */
    private static final String ROOT_NODE = "rootNode";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is subscribed only when it exists on the form, so a layout without one of
        // them still loads without a null dereference.
        TreeView tpltree = (TreeView) this.getView().getControl("treeview");
        if (tpltree != null)
            tpltree.addTreeNodeClickListener(this);

        Search search = (Search) this.getControl("searchap");
        if (search != null)
            search.addEnterListener(this);

        final BillList billList = (BillList) this.getControl("billlistap");
        if (billList != null)
            billList.addListRowClickListener(this);
    }

    /**
     * The tree is built once here when the form opens. Later rebuilds come only from search and
     * changeOrg, which first delete all nodes.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 初始化树
        treeviewLoad();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only an org change rebuilds the tree, because the org drives the base-data filter on
        // contract types.
        if ("orgfield".equals(name)) {
            changeOrg();
        }
    }

    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        BillList list = (BillList) this.getControl("billlistap");
        // Node "0" is the synthetic root "All types". Clicking it clears the list selection, and
        // every click, the root included, then caches the node id and invokes "dofre".
        if ("0".equals(nodeId)) {
            list.clearSelection();
        }
            getPageCache().put("focusNodeId", nodeId.toString());
            this.getView().invokeOperation("dofre");
    }

    /**
     * 加载树
     */
    private void treeviewLoad() {

        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The three filters are ANDed. When no org is chosen the base-data filter is "1=1", so
        // only status and enable restrict the types.
        QFilter baseDataFilter = getConTypeBaseDataFilter();


        // The types are sorted by longnumber, so the node list and the later search matches follow
        // that order.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("mscon_type",
                "number,name,longnumber,level,parent,isleaf",
                new QFilter[] {statusFilter, enableFilter, baseDataFilter}, "longnumber asc");
        String rootId = "0";
        TreeView treeView = (TreeView) this.getControl("treeview");
        treeView.setCustomeStyles("fs:55");
        Map<String, Object> ctrl = new HashMap();
        ctrl.put("fs", "18");
        this.getView().updateControlMetadata("treeview", ctrl);
        // Root id "0" is a sentinel reused elsewhere: handleTreeNodeList stops climbing at it, and
        // treeNodeClick, search, listRowClick and getContTypeId all test for it.
        TreeNode rootNode = new TreeNode(null, rootId,
                ResManager.loadKDString("全部类型", "ModelTreeCreatePlugin_0", "conc-conbs", new Object[0]), true);
        rootNode.setIsOpened(true);
        List<TreeNode> treenodes = new ArrayList();
        // 存在数据
        if (map.size() > 0) {
            for (DynamicObject data : map.values()) {
                Long pkValue = (Long) data.getPkValue();
                String name = data.getLocaleString("name").getLocaleValue();
                DynamicObject parent = data.getDynamicObject("parent");
                TreeNode node = null;
                // A type without a parent hangs directly under the root. Any other type points at
                // its parent's primary key, so convertTree can link nodes by id strings.
                if (parent == null) {
                    node = new TreeNode(rootId, pkValue.toString(), name);
                } else {
                    node = new TreeNode(parent.getPkValue().toString(), pkValue.toString(), name);
                }
                treenodes.add(node);
            }
            // 将所有数据存入缓存
            getPageCache().put("info", SerializationUtils.toJsonString(treenodes));
            // 将list转换为多层级树
            convertTree(treenodes, rootNode);
            // "info" was written before pruning and so still holds every loaded type. That is why
            // searchTreeNode must check each match against the pruned tree stored under ROOT_NODE.
            treeView.addNode(rootNode);

            String billFormId = getContractEntityNumber();
            // 获取应剔除的合同类型集合
            Set<Long> SatisfyCurrEntityContTypeIdSet = getSatisfyCurrEntityContType(billFormId);
            // Pruning runs on the in-memory rootNode after convertTree has linked it, so the JSON
            // cached below reflects the removed types.
            handleTreeNodeList(SatisfyCurrEntityContTypeIdSet, treenodes, rootNode);
        }
        // These steps run even when no types were loaded. In that case the cached tree is the bare
        // root and focus rests on "0".
        treeView.focusNode(rootNode);
        getPageCache().put("focusNodeId", "0");
        getPageCache().putBigObject(ROOT_NODE, JSON.toJSONString(rootNode));
    }

    /** 获取当前组织下合同类型基础资料的过滤条件 */
    private QFilter getConTypeBaseDataFilter() {
        // With no org the filter matches every row; otherwise the platform's base-data filter for
        // "mscon_type" under that org is used.
        DynamicObject org = (DynamicObject) getModel().getValue("orgfield");
        if(org == null) {
            return QFilter.of("1=1");
        }
        return BaseDataServiceHelper.getBaseDataFilter("mscon_type", (Long) org.getPkValue());
    }

    /**
     * 遍历树节点列表,根据传入的ID集合将符合条件的节点从树中删除
     *
     * @param ids 要筛查的ID集合
     * @param nodes 树节点列表
     * @param rootNode 树根节点
     */
    public static void handleTreeNodeList(Set<Long> ids, List<TreeNode> nodes, TreeNode rootNode) {
        // Null or empty input returns at once, leaving the tree untouched.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }

        // 创建ID到父ID的映射
        Map<String, String> idParentMap =
                nodes.stream().collect(Collectors.toMap(TreeNode::getId, TreeNode::getParentid));
        // 创建ID到节点的映射
        Map<String, TreeNode> idMap =
                nodes.stream().collect(Collectors.toMap(TreeNode::getId, node -> node));
        // 遍历筛查ID列表
        for (Long id : ids) {
            // The pruned id is removed from wherever it sits under the root. The walk upward then
            // removes each ancestor whose children all lie in the full ids set.
            rootNode.deleteChildNode(String.valueOf(id));
            // 获取当前id的父节点
            String parentId = idParentMap.get(String.valueOf(id));
            // 逐级向上检查父节点状态
            while (parentId != null && !parentId.equals("0")) {
                TreeNode parentNode = idMap.get(parentId);
                if (parentNode != null) {
                    List<TreeNode> children = parentNode.getChildren();
                    Set<Long> childIds = children.stream().map(x -> Long.valueOf(x.getId())).collect(Collectors.toSet());
                    childIds.removeAll(ids);
                    // The comparison uses the whole ids set, not just the ids handled so far. A
                    // parent whose children are all listed is therefore removed on the first
                    // visit.
                    if (childIds.size() == 0) {
                        rootNode.deleteChildNode(parentId);
                    }
                }
                parentId = idParentMap.get(parentId);
            }
        }
    }

    /**
     * 获取应剔除的合同类型
     */
    public static Set<Long> getSatisfyCurrEntityContType(String billFormId) {
        // Returns the leaf types to remove from the tree, in two queries: first categories bound
        // to another entity, then leaf types in those categories.
        Set<Long> typeIds = new HashSet<>();
        // 1. 获取不属于当前实体的合同分类信息
        QFilter qFilter = new QFilter("entity.id", "!=", billFormId);
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        Set<Long> ids = new HashSet<>();
        Map<Object, DynamicObject> categoryMap = BusinessDataServiceHelper.loadFromCache("mscon_category", "id", new QFilter[] {qFilter});
        if (categoryMap.size() > 0) {
            for (DynamicObject category : categoryMap.values()) {
                ids.add((Long) category.getPkValue());
            }
        }
        // 2. 获取这些合同分类下合同类型信息(仅获取所有的末级节点)
        if (ids.size() <= 0) {
            return typeIds;
        }
        QFilter typeFilter = new QFilter("category.id", "in", ids);
        // Only leaf types are returned. Non-leaf types are removed indirectly by
        // handleTreeNodeList once all their children are gone.
        typeFilter.and("isleaf", "=", true);
        typeFilter.and("enable", "=", "1");
        typeFilter.and("status", "=", "C");
        Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper.loadFromCache("mscon_type", "id", new QFilter[] {typeFilter},"longnumber asc");
        if (typeMap != null && typeMap.size() > 0) {
            for (DynamicObject type : typeMap.values()) {
                typeIds.add((Long) type.getPkValue());
            }
        }
        return typeIds;
    }


    /**
     * 将列表转换为树
     */
    public static void convertTree(List<TreeNode> treeList, TreeNode rootNode) {
        // A nested pass over all pairs links each node to the root when its parent id equals the
        // root id, and to every node naming it as parent. Input order therefore does not matter,
        // and the cost is quadratic in the node count.
        for (TreeNode node : treeList) {
            if (node.getParentid().equals(rootNode.getId())) {
                rootNode.addChild(node);
            }
            for (TreeNode tree : treeList) {
                // A node whose parent id matches no node in the list and is not "0" is never
                // attached, so it stays off the tree.
                if (tree.getParentid().equals(node.getId())) {
                    node.addChild(tree);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evevt) {
        TreeView treeView = (TreeView) this.getControl("treeview");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        BillList list = (BillList) this.getControl("billlistap");
        DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield");
        // The selected row and org are read before super.afterDoOperation, and both branches below
        // depend on them.
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();

        Object keyValue = null;
        super.afterDoOperation(evevt);
        String operateKey = evevt.getOperateKey();
        List<Map<String, Object>> attachments = null;
        switch (operateKey) {
            case "previewco":
                // Preview needs a current row; without one a tip is shown and nothing opens.
                if (null == currentSelectedRowInfo) {
                    this.getView().showTipNotification(ResManager.loadKDString("请维护一份合同范本。",
                            "ModelTreeCreatePlugin_1", "conc-conbs", new Object[0]));
                    return;
                }
                // 获取选中行的id
                keyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("mscon_perview");
                // 设置弹窗方式打开
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // 设置弹窗大小
                StyleCss style = new StyleCss();
                // The preview opens as a modal dialog 1000 wide by 800 high.
                style.setWidth("1000");
                style.setHeight("800");
                parameter.getOpenStyle().setInlineStyleCss(style);

                // 获取该合同范本的附件
                attachments = AttachmentServiceHelper.getAttachments("mscon_modelcontract", keyValue, "modelattachment");
                // Only the first attachment is previewed. Its "previewurl" and "name" entries
                // become custom params and the caption.
                if (attachments != null && attachments.size() > 0) {

                    // 获取该合同范本的附件地址
                    Map<String, Object> map = attachments.get(0);
                    parameter.setCustomParam("url", map.get("previewurl"));
                    parameter.setCustomParam("filename", map.get("name"));
                    parameter.setCaption(map.get("name").toString());

                    // The "usemodel" callback sends the preview's close result to closedCallBack,
                    // which can start "confirmop".
                    CloseCallBack closeCallBackForUnModel = new CloseCallBack(this.getPluginName(), "usemodel");
                    parameter.setCloseCallBack(closeCallBackForUnModel);
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作失败：当前附件附件地址信息为空。",
                            "ModelTreeCreatePlugin_2", "conc-conbs", new Object[0]));
                }
                break;
            case "confirmop":
                HashMap<String, Object> returnMap = new HashMap<>();

                // With no org selected, confirm does nothing: no data is returned and the form
                // stays open.
                if(null != org){
                    if (null == currentSelectedRowInfo) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一份合同范本。",
                                "ModelTreeCreatePlugin_3", "conc-conbs", new Object[0]));
                        return;
                    }
                    keyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                    // A null or zero key skips building the data. The empty returnMap is still
                    // returned to the parent and the form closes.
                    if (keyValue !=null && (long) keyValue != 0){
                        // 获取该合同范本的附件地址
                        attachments = AttachmentServiceHelper.getAttachments("mscon_modelcontract", keyValue, "modelattachment");
                        String orgfiled = String.valueOf(org.getPkValue());
                        // The template is read from cache by its key. A null result again leads to
                        // an empty returnMap being returned.
                        DynamicObject cache = BusinessDataServiceHelper.loadSingleFromCache(keyValue, "mscon_modelcontract", "id,conttype,entrycontype,isdefaulttype");
                        if(cache != null) {
                            String pkValue = String.valueOf(cache.getPkValue());
                            String typefiled = getContTypeId(getContractEntityNumber(), cache, org);
                            // "true" is getContTypeId's sentinel for "no usable leaf type". A tip
                            // is shown and the switch breaks without returning data or closing.
                            if ("true".equals(typefiled)) {
                                this.getView().showTipNotification(ResManager.loadKDString("请选择末级合同类型。",
                                        "ModelTreeCreatePlugin_4", "conc-conbs", new Object[0]));
                                break;
                            }
                            ContractCreateData data = new ContractCreateData(orgfiled, typefiled, pkValue, false, attachments,null);
                            data.setCreateType(CreateTypeEnum.CREATE_MODELCONT);
                            // The create data is sent to the parent as a JSON string under the
                            // "data" key.
                            String attaStr = SerializationUtils.toJsonString(data);
                            returnMap.put("data", attaStr);
                        }
                    }
                    this.getView().returnDataToParent(returnMap);
                    this.getView().close();
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String id = e.getActionId();
        e.getVarMap();
        Object returnData = e.getReturnData();
        switch (id) {
            case "usemodel":
                // Only a Map result whose "data" equals "confirm" triggers confirm. Any other
                // result, or closing without data, is ignored.
                if (null != returnData) {
                    Map<String, String> map = (Map<String, String>) returnData;
                    Object data = map.get("data");
                    if ("confirm".equals(data)) {
                        this.getView().invokeOperation("confirmop");
                    }
                }
                break;
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String searchText = searchEnterEvent.getText();
        TreeView treeView = (TreeView) getView().getControl("treeview");
        // 清空并重新加载树
        treeView.deleteAllNodes();
        treeviewLoad();
        if (!StringUtils.isBlank(searchText)) {
            checkTreeNodes(searchText, treeView);
        } else {
            // For blank text, focus goes back to the root through a new node object carrying id
            // "0", and "focusNodeId" is reset to match.
            TreeNode rootNode = new TreeNode(null, "0",
                    ResManager.loadKDString("全部类型", "ModelTreeCreatePlugin_0", "conc-conbs", new Object[0]), true);
            treeView.focusNode(rootNode);
            getPageCache().put("focusNodeId", "0");
        }
        this.getView().invokeOperation("dofre");
    }

    private void checkTreeNodes(String searchText, TreeView treeView) {
        // Search state is keyed by page id, so separate pages do not share matches.
        String oldSearchText = getPageCache().get(getView().getPageId() + "searchTextKey");
        // Worked example: matches [A, B, C]. The first Enter focuses A, the same text again moves
        // to B, then C, then wraps to A. A different text, or a missing selected id, runs a fresh
        // search.
        if (StringUtils.isNotEmpty(oldSearchText) && searchText.equals(oldSearchText)) {
            String oldSearchNodes = getPageCache().get(getView().getPageId() + "searchNodes");
            List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(oldSearchNodes, TreeNode.class);
            String oldSelectedNodeId = getPageCache().get(getView().getPageId() + "selected_nodeKey");
            if (null != oldSelectedNodeId) {
                switchCheckNode(treeView, treeNodes, oldSelectedNodeId);
                return;
            }
        }
        List<TreeNode> treeNodes = this.searchTreeNode(searchText);
        if (null != treeNodes && treeNodes.size() > 0) {
            // The first match gets focus, and the full match list, its selected id and the search
            // text are cached for later cycling.
            treeView.focusNode(treeNodes.get(0));
            getPageCache().put("focusNodeId", treeNodes.get(0).getId());
            getPageCache().put(getView().getPageId() + "selected_nodeKey", treeNodes.get(0).getId());
            getPageCache().put(getView().getPageId() + "searchNodes", SerializationUtils.toJsonString(treeNodes));
            getPageCache().put(getView().getPageId() + "searchTextKey", searchText);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("合同类型不存在。",
                    "ModelTreeCreatePlugin_5", "conc-conbs", new Object[0]));
        }
    }

    private List<TreeNode> searchTreeNode(String searchText) {
        String info = getPageCache().get("info");
        List<TreeNode> list = new ArrayList();
        String rootNodeStr = getPageCache().getBigObject(ROOT_NODE);
        // If either the flat list or the pruned tree is missing from the cache, no matches are
        // returned.
        if (StringUtils.isEmpty(info) || StringUtils.isEmpty(rootNodeStr)) {
            return list;
        }
        // The pruned tree and the full list are both rebuilt from the cache, so this search never
        // reads the tree control itself.
        TreeNode rootNode = JSON.parseObject(rootNodeStr, TreeNode.class);
        List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(info, TreeNode.class);
        for (TreeNode node : treeNodes) {
            // Matching is a case-sensitive substring test on the node text, limited to nodes on
            // the current tree.
            if (node.getText().contains(searchText) && rootNode.getTreeNode(node.getId()) != null) {
                list.add(node);
            }
        }
        return list;
    }

    private void switchCheckNode(TreeView treeView, List<TreeNode> treeNodes, String oldSelectedNodeId) {
        // Finds the current match and focuses the next one, wrapping to index 0 after the last. If
        // the old id is not in the list, focus stays unchanged.
        for (int i = 0; i < treeNodes.size(); i++) {
            TreeNode node = treeNodes.get(i);
            String orgId = node.getId();
            if (orgId.equals(oldSelectedNodeId)) {
                int index;
                if (i + 1 >= treeNodes.size()) {
                    index = 0;
                } else {
                    index = i + 1;
                }
                TreeNode nextNode = treeNodes.get(index);
                String nextNodeId = nextNode.getId();
                treeView.focusNode(nextNode);
                getPageCache().put("focusNodeId", nextNodeId);
                getPageCache().put(getView().getPageId() + "selected_nodeKey", nextNodeId);
                return;
            }
        }
    }

    public void listRowClick(ListRowClickEvent evt) {
        // 定位节点到默认合同类型
        // 当前没有选中行,则退出；
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // Without a current row there is nothing to locate, so the tree keeps its focus.
        if (currentListSelectedRow == null) {
            return;
        }
        getPageCache().get("is_listrowclick_reentry");
        // 获取主键
        Object primaryKeyValue = currentListSelectedRow.getPrimaryKeyValue();
        if (primaryKeyValue != null) {
            Long id = (Long) primaryKeyValue;
            // 获取行数据
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "mscon_modelcontract");
            if (object == null) {
                return;
            }
            // 加载列表标准类型
            FormShowParameter formShowParameter = this.getView().getParentView().getFormShowParameter();
            // The tree is only retargeted when the parent view was opened with a
            // ListShowParameter.
            if (formShowParameter instanceof ListShowParameter) {
                ListShowParameter formShowParameter1 = (ListShowParameter) formShowParameter;
                // The helper resolves the default contract type of this template for the current
                // entity. When there is none, the tree is left as is.
                DynamicObject contType = ConEntityTplHelper.getDefaultConType(getContractEntityNumber(), id);
                if (contType != null) {
                    getPageCache().put("islistRowClick", "true");
                    // 获取树控件的选中节点
                    TreeView treeView = (TreeView) this.getControl("treeview");
                    if (treeView != null) {
                        String focusNodeId = treeView.getTreeState().getFocusNodeId();
                        // 固定全部类型
                        if ("0".equals(focusNodeId)) {
                            Object pkValue = contType.getPkValue();
                            // A bare node carrying only the type id is enough to tell the tree
                            // which node to focus.
                            TreeNode rootNode = new TreeNode();
                            rootNode.setId(pkValue.toString());
                            treeView.focusNode(rootNode);
                            // 更新缓存的节点ID
                            getPageCache().put("focusNodeId", pkValue.toString());
                            // listRowClick为与focusNodeId有区别，不重入的标识
                            getPageCache().put("listRowClick", "true");
                            this.getView().invokeOperation("dofre");
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据节点对象，返回允许操作的合同类型id
     *
     * @param currentEntityNumber 当前合同实体编码
     * @return 合同类型id；无可用末级合同类型时返回"true"
     */
    private String getContTypeId(String currentEntityNumber, DynamicObject contract, DynamicObject org) {
        // Resolves the type id to create with. It returns the focus id when it cannot or need not
        // narrow further, a leaf type id found under the focused node, or "true" when no permitted
        // type exists.
        TreeView treeView = (TreeView) this.getControl("treeview");
        // 获取树控件的选中节点
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // 优先取出缓存中的节点信息
        String rootNodeStr = getPageCache().getBigObject(ROOT_NODE);
        // Without the cached tree the focused id is returned unchecked.
        if (StringUtils.isEmpty(rootNodeStr)) {
            return focusNodeId;
        }
        TreeNode rootNode = JSON.parseObject(rootNodeStr, TreeNode.class);
        TreeNode focusNode = rootNode.getTreeNode(focusNodeId);
        // If the focused node is absent from the pruned tree, or is itself a leaf type, it is
        // returned as is.
        if (ObjectUtils.isEmpty(focusNode) || this.isChildNode(focusNode)) {
            return focusNodeId;
        }

        // 获取当前合同下的标准类型集合
        DynamicObjectCollection contTypeEntries = contract.getDynamicObjectCollection("applytypeentry");
        // A template with no type entries gives no way to narrow, so the focus id is returned.
        if (ObjectUtils.isEmpty(contTypeEntries)) {
            return focusNodeId;
        }

        // 获取合同类型对应的可用的分类id
        Set<Long> categoryIds = listEnableCategoryId(currentEntityNumber, contTypeEntries);
        Set<Long> permissionConTypeIdSet = getPermissionConTypeIdSet(contTypeEntries, org);

        // 优先查找默认的合同类型,如果默认合同类型不存在,则遍历所有的标准类型取出首个树上激活的合同类型
        Optional<DynamicObject> defaultContType =
                contTypeEntries.stream().filter(entry -> entry.getBoolean("isdefaulttype")).findAny();
        // flag becomes true only when there is no default entry or the default is not permitted
        // for the org. It decides between "true" and the focus id at the end.
        boolean flag = false;
        if (defaultContType.isPresent()) {
            DynamicObject defaultTypeRow = defaultContType.get();
            DynamicObject defaultContTypeRow = defaultTypeRow.getDynamicObject("entrycontype");
            // With a null org the permission set is empty, but this check is skipped, so every
            // entry counts as permitted.
            if (org != null && !permissionConTypeIdSet.contains((Long) defaultContTypeRow.getPkValue())) {
                flag = true;
            } else {
                boolean isLeaf = defaultContTypeRow.getBoolean("isleaf");
                String nodeId = String.valueOf(defaultContTypeRow.getLong("id"));
                long categoryId = defaultContTypeRow.getLong("category.id");

                // The default type wins when it is a leaf in an allowed category and the focus is
                // the root or an ancestor of it. Example: focus 10 with default leaf 12 under 10
                // returns "12".
                if ("0".equals(focusNode.getId()) && isLeaf && categoryIds.contains(categoryId)) {
                    return nodeId;
                }
                if (!ObjectUtils.isEmpty(focusNode.getTreeNode(nodeId)) && isLeaf && categoryIds.contains(categoryId)) {
                    return nodeId;
                }
            }
        } else {
            flag = true;
        }
        // 遍历所有标准类型,取出选中节点下首个可用的末级合同类型
        for (DynamicObject contTypeEntry : contTypeEntries) {
            DynamicObject contTypeRow = contTypeEntry.getDynamicObject("entrycontype");
            if (org != null && !permissionConTypeIdSet.contains((Long) contTypeRow.getPkValue())) {
                continue;
            }
            long rowContTypeId = contTypeRow.getLong("id");
            boolean isLeaf = contTypeRow.getBoolean("isleaf");
            TreeNode currentNode = focusNode.getTreeNode(String.valueOf(rowContTypeId));
            long categoryId = contTypeRow.getLong("category.id");
            if (!ObjectUtils.isEmpty(currentNode) && isLeaf && categoryIds.contains(categoryId)) {
                return currentNode.getId();
            }
        }
        // 不存在合同类型返回"true"
        if (flag) {
            return "true";
        }
        return focusNodeId;
    }

    private Set<Long> getPermissionConTypeIdSet(DynamicObjectCollection contTypeEntry, DynamicObject org) {
        // Returns an empty set when there is no org, no base-data filter or no query result.
        if (org == null) {
            return Collections.emptySet();
        }
        List<Long> ids = new ArrayList<>(contTypeEntry.size());
        for (DynamicObject row : contTypeEntry) {
            DynamicObject conType = row.getDynamicObject("entrycontype");
            ids.add( (Long) conType.getPkValue());
        }
        QFilter baseDataFilter = BaseDataServiceHelper
                .getBaseDataFilter("mscon_type", (Long) org.getPkValue());
        if (baseDataFilter == null) {
            return Collections.emptySet();
        }
        // Only the template's own entry types are queried, narrowed to those the org's base-data
        // filter admits.
        QFilter filter = new QFilter("id", "in", ids).and(baseDataFilter);
        DynamicObjectCollection query = QueryServiceHelper.query("mscon_type", "id", filter.toArray());
        if (query == null) {
            return Collections.emptySet();
        }
        return query.stream().map(type -> (Long) type.get("id")).collect(Collectors.toSet());
    }

    /** 是否是子节点，且是末级合同类型节点 */
    private boolean isChildNode(TreeNode node) {
        // A node with children in the cached tree is never treated as a leaf. Otherwise the
        // database decides through the isleaf flag, and the node id must parse as a long.
        if (!ObjectUtils.isEmpty(node.getChildren())) {
            return false;
        }
        return QueryServiceHelper.exists("mscon_type",
                new QFilter[] {new QFilter("id", "=", Long.parseLong(node.getId())),
                        new QFilter("isleaf", "=", true)});
    }

    /** 获取当前合同实体下可用的合同分类id集合 */
    private Set<Long> listEnableCategoryId(String entityNumber, DynamicObjectCollection contTypeEntries) {
        // Each entry's type contributes its category, and only categories bound to the given
        // entity, enabled and with status "C", are kept.
        List<Long> categoryIds = contTypeEntries.stream()
                .map(entry -> entry.getDynamicObject("entrycontype").getLong("category.id"))
                .collect(Collectors.toList());

        DynamicObjectCollection categories =
                QueryServiceHelper.query("mscon_category", "id,entity",
                        new QFilter[] {new QFilter("id", "in", categoryIds),
                                new QFilter("entity.id", "=", entityNumber), new QFilter("enable", "=", "1"),
                                new QFilter("status", "=", "C")});
        return categories.stream().map(category -> category.getLong("id")).collect(Collectors.toSet());
    }

    private String getContractEntityNumber() {
        // Assumes the parent view is a ListView; any other parent fails the cast. Its entity type
        // id serves as the contract entity compared against category entity ids.
        ListView lview = (ListView) this.getView().getParentView();
        return lview.getEntityTypeId();
    }

    private void changeOrg() {
        TreeView treeView = (TreeView) this.getView().getControl("treeview");
        // The tree is rebuilt under the new org's base-data filter, which also resets focus to the
        // root.
        treeView.deleteAllNodes();
        treeviewLoad();
        // The matches of an earlier search belong to the old tree, so the next search runs afresh.
        getPageCache().remove(getView().getPageId() + "searchTextKey");
        this.getView().invokeOperation("dofre");
    }
}
