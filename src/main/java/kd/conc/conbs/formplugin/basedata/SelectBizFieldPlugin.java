/*
 * Runs a tree-picking dialog whose tree comes as JSON in the treeNodes custom param and whose
 * options come in selectParams, both parsed again each time they are needed. After binding, the
 * tree is drawn with the preset nodes checked. Repeated Enter presses in the search box step
 * through text matches, keeping the position in the page cache. OK returns the chosen leaf nodes
 * to the parent as a JSON array of id and text, and Cancel closes. In single-select mode the
 * focused node is the choice and the filter panel is shown; in multi-select mode the checked nodes
 * are the choice and the panel is hidden and disabled.
 */
package kd.conc.conbs.formplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.conc.conbs.common.pojo.TreeNodeParams;

import org.apache.commons.lang3.StringUtils;

/**
 * 选择业务字段插件
 */
public class SelectBizFieldPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    private final static String BT_cancel = "btncancel";// 取消按钮
    private final static String BT_ok = "btnok";// 确定按钮
    private final static String C_tree = "tree";// 树控件
    private final static String C_search = "search";// 搜索框
    private final static String AP_filter = "filterap";// 分类过滤面板

    /**
     * Also used as the text of the placeholder root that getTree builds when no tree was passed
     * in.
     */
    private static String getMsgColsTreeSelectNotObj() {
        return ResManager.loadKDString("请先选择“单据实体”。", "SelectBizFieldPlugin_0", "conc-conbs", new Object[0]);
    }

    private static String getMsgColsTreeSelectCompleteNoSel() {
        return ResManager.loadKDString("已完成搜索，没有找到搜索项。", "SelectBizFieldPlugin_1", "conc-conbs", new Object[0]);
    }

    private static String getMsgColsTreeSelectComplete() {
        return ResManager.loadKDString("已完成搜索。", "SelectBizFieldPlugin_2", "conc-conbs", new Object[0]);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 加载树
        this.bindTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case BT_ok:
                this.clickOK(evt);
                break;
            case BT_cancel:
                this.clickCancel(evt);
                break;
        }
    }

    private void clickCancel(EventObject evt) {
        // Closes without calling returnDataToParent, so the parent gets no selection from this
        // dialog.
        getView().close();
    }

    private void clickOK(EventObject evt) {
        List<String> ids = this.getSelectedNodeId();// 获取所有选中树节点
        // 获取返回信息
        JSONArray returnInfo = getReturnInfo(ids);
        // The array is sent as a JSON string rather than a list, and an empty selection sends
        // "[]".
        this.getView().returnDataToParent(returnInfo.toJSONString());
        this.getView().close();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        String[] btnKeys = {BT_cancel, BT_ok};
        this.addClickListeners(btnKeys);
        Search search = this.getControl(C_search);// 搜索框
        // The search box reports Enter presses to search(), and tree node clicks come to this
        // plugin as a TreeNodeClickListener.
        search.addEnterListener(this);// 增加搜索监听事件
        TreeView tree = this.getControl(C_tree);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void search(SearchEnterEvent e) {
        String searchText = e.getText(); // 获取搜索文本
        TreeNode rootNode = this.getTree(); // 获取树根节点
        List<TreeNode> treeNodes = null; // 保存找到的树节点
        IPageCache pageCache = this.getPageCache();// 获取缓存
        String pageId = this.getView().getPageId();// 获取页面Id
        // All four keys are prefixed with the page id, so the search state belongs to this dialog
        // instance and survives between Enter presses.
        String searchNodesCacheKey = pageId + "_searchNodes";// 搜索到的节点集合的缓存key
        String matchNodesCacheKey = pageId + "_matchNodes";// 匹配所有节点集合的缓存key
        String oldSearchTextCacheKey = pageId + "_oldSearchText";// 缓存上次搜索文本的缓存key
        String searchIndexCacheKey = pageId + "_searchIndex";// 搜索定位的缓存Key
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);// 获取旧的搜索文本
        // The new text is stored before the comparison, so the next press sees this text as the
        // old one.
        pageCache.put(oldSearchTextCacheKey, searchText);// 缓存当前搜索文本
        String matchNodesCache = pageCache.get(matchNodesCacheKey);// 获取匹配所有节点缓存
        // && binds tighter than ||, so a fresh search runs when the text differs from a previously
        // stored one or when no match list is cached yet, as on the first press.
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {// 如果是新的搜索
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            // 缓存匹配的节点树
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            // Resetting the index to 0 lets the branch below focus the first match on this same
            // press.
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        } else {// 如果是连续不断的搜索
            String searchNodesCache = pageCache.get(searchNodesCacheKey);// 获取上次已经搜索的节点
            if (StringUtils.isBlank(searchNodesCache)) {// 如果缓存中没有获取到值，则拷贝当前匹配所有节点的缓存Id集合为搜索到的节点
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        }
        // Reached when the text has no matches; the search runs again so the caches hold the
        // current result, and the no-match tip is shown instead of moving focus.
        if (treeNodes.isEmpty()) {// 如果已搜索的缓存是空，则是上次搜索到的末尾
            // 则重新搜索赋值
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(getMsgColsTreeSelectCompleteNoSel());
        } else {// 如果不为空，则遍历主树，找到第一个命中的树
            TreeView treeView = this.getView().getControl(C_tree);
            if (StringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                // Each press focuses the match at the cached index and advances it: with matches a
                // and b, press one focuses a (index 1), press two focuses b (index 2), press three
                // shows the search-complete tip and resets to 0, and press four focuses a again.
                if (indexCache < treeNodes.size()) {
                    // The click selects the node, showNode expands its parent so it is visible,
                    // and focusNode moves focus to it; getSelectedNodeId reads this focus in
                    // single-select mode.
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
                // Used when no index is cached: the first match is focused and 0 is stored, so the
                // next press focuses that same match again before moving on.
                treeView.treeNodeClick(treeNodes.get(0).getParentid(), treeNodes.get(0).getId());
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            // The list is unchanged here; writing it back keeps the searchNodes cache filled for
            // the next press.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * 绑定树
     */
    private void bindTree() {
        TreeNodeParams params = this.getParams();// 获取参数
        TreeNode rootNode = this.getTree();// 获取动态传入的树
        TreeView tree = this.getView().getControl(C_tree);
        tree.addNode(rootNode);// 增加树根节点
        boolean isMulti = params.isMulti();// 是否多选
        tree.setMulti(isMulti);
        Set<String> selectedNodes = params.getSelectedNodes();// 获取选中的树节点
        // 选中树上节点
        for (String selectedNode : selectedNodes) {
            TreeNode treeNode = rootNode.getTreeNode(selectedNode);
            if (treeNode != null) {
                tree.checkNode(treeNode);// 将选中的节点做选中处理
            }
        }
        // 设置分类按钮的可用性
        this.getView().setEnable(!isMulti, new String[] {AP_filter});
        this.getView().setVisible(!isMulti, new String[] {AP_filter});
    }

    /**
     * 获取参数
     * 
     * @return 参数
     */
    private TreeNodeParams getParams() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String selectParams = (String)customParams.get("selectParams");
        // A missing or empty selectParams yields a default TreeNodeParams, so callers never get
        // null here.
        if (StringUtils.isNotEmpty(selectParams)) {
            return SerializationUtils.fromJsonString((String)customParams.get("selectParams"), TreeNodeParams.class);
        } else {
            return new TreeNodeParams();
        }
    }

    /**
     * 获取树
     * 
     * @return 树节点
     */
    private TreeNode getTree() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object treeNodes = customParams.get("treeNodes");
        TreeNode rootNode = null;
        // Without a treeNodes param, or if it parses to null, a placeholder root with id "0" and
        // the please-select message is returned, so bindTree and search always have a root.
        if (treeNodes != null) {
            rootNode = SerializationUtils.fromJsonString((String)treeNodes, TreeNode.class);
        }
        if (rootNode == null) {
            return new TreeNode("", "0", getMsgColsTreeSelectNotObj());
        }
        return rootNode;
    }

    /**
     * 获取所有选中树节点
     *
     * @return 选中树节点Id
     */
    private List<String> getSelectedNodeId() {
        TreeView tree = this.getControl(C_tree);// 获取树控件
        // 获取树状态
        TreeView.TreeState treeState = tree.getTreeState();
        // Multi-select returns all checked ids; single-select returns a one-item list with the
        // focused id, which getReturnInfo skips if it is empty.
        if (this.getParams().isMulti()) {
            return treeState.getCheckedNodeIds();
        }
        List<String> ids = new ArrayList<>();
        String nodeId = treeState.getFocusNodeId();
        ids.add(nodeId);
        return ids;
    }

    /**
     * 获取返回信息
     *
     * @param ids 所有选中的字段id
     * @return 返回信息
     */
    private JSONArray getReturnInfo(List<String> ids) {
        TreeNodeParams params = this.getParams();// 获取参数
        JSONArray infos = new JSONArray();// 返回数据集合
        if (ids == null) {
            return infos;
        }
        TreeNode tree = this.getTree();// 获取树
        TreeNode node = null;
        for (String id : ids) {
            // Empty ids and "0", the placeholder root's id, are skipped.
            if (!"0".equals(id) && !StringUtils.isEmpty(id)) {
                node = tree.getTreeNode(id, 6);// 只取子节点为空的树节点
                List<TreeNode> children = node == null ? null : node.getChildren();
                // Only nodes without children are returned, so checked branch nodes in
                // multi-select produce no output.
                if (node != null && (children == null || children.size() == 0)) {
                    String text = node.getText();
                    if (params.isDisplayFullText()) {
                        text = getNodeFullText(tree, node);// 全路径显示
                    }
                    JSONObject info = new JSONObject(2);
                    info.put("id", node.getId());
                    info.put("text", text);
                    infos.add(info);
                }
            }
        }
        return infos;
    }

    /**
     * 取树节点全名称 递归解决
     *
     * @param root    根节点
     * @param curNode 当前节点
     * @return 当前节点全名称
     */
    private String getNodeFullText(TreeNode root, TreeNode curNode) {
        if (curNode != null) {
            String curNodeText = curNode.getText();
            String parentId = curNode.getParentid();
            TreeNode parentNode = root.getTreeNode(parentId);
            // Recursion stops at a node whose parent id is "0", and that parent's text is left
            // out: a node "amount" under "entry", whose parent id is "0", yields "entry.amount".
            if ("0".equals(parentId)) {// 根节点时返回
                return curNodeText;
            }
            String parentNodeText = getNodeFullText(root, parentNode);
            return parentNodeText + "." + curNodeText;
        }
        return null;
    }
}
