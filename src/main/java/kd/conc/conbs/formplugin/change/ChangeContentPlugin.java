/*
 * Shows, as a tree, the recorded changes of the bill open in the parent page, and lets the user
 * search, expand, collapse and rebuild that tree. beforeBindData reads the parent bill, stores its
 * id and entity name in this model, caches the entry info and then calls initTreeView.
 * initTreeView builds the tree through XlogTreeBuilder against the "conbs_changelog" entity and
 * stores the root as JSON in the page cache under pageId + "_treeNodes". search, expand and
 * collapse read that cached JSON rather than the control, so they do nothing until a tree has been
 * built. When content_type is "xbill", the tree follows the bill's amdsourcebillid instead of its
 * own primary key.
 */
package kd.conc.conbs.formplugin.change;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.conc.conbs.business.change.XlogHelper;
import kd.conc.conbs.business.change.builder.XlogTreeBuilder;
import kd.conc.conbs.business.helper.AmendmentHelper;
import kd.mpscmm.msbd.business.helper.TreeNodeHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class ChangeContentPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the only ones that click acts on; any other clicked control falls
        // through to the default case.
        this.addClickListeners(new String[]{"collapse"});
        this.addClickListeners(new String[]{"refresh"});
        this.addClickListeners(new String[]{"expand"});
        TreeView treeView = (TreeView) this.getView().getControl("changetreeview");
        treeView.addTreeNodeClickListener(this);
        Search search = (Search) this.getControl("treesearch");
        search.addEnterListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parent page id comes from the show parameters. If that view cannot be found, the
        // model fields stay unset and no tree is built.
        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if (parentView == null) {
            return;
        }
        DynamicObject bill = parentView.getModel().getDataEntity(true);
        String contentType = (String) this.getView().getFormShowParameter().getCustomParam("content_type");
        //open from x bill
        if ("xbill".equals(contentType)) {
            // For an x bill the tree is keyed to the source bill it amends, and the all-version
            // toggle is hidden, so only the latest-change tree can be shown.
            this.getModel().setValue("billpkid", bill.get("amdsourcebillid"));
            this.getModel().setValue("billname", bill.getDataEntityType().getName());
            this.getView().setVisible(Boolean.FALSE, new String[]{"isallversion"});
        } else {
            this.getModel().setValue("billpkid", bill.getPkValue());
            this.getModel().setValue("billname", bill.getDataEntityType().getName());
        }
        // This must be cached before initTreeView runs, because the xbill branch there
        // deserialises "billEntryInfo" from the page cache.
        String billEntryInfo = AmendmentHelper.getBillEntryInfo();
        this.getPageCache().put("billEntryInfo", billEntryInfo);
        this.initTreeView();

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // The tree is rebuilt for each row of the change set that really changed, and only when
        // the field is isallversion.
        for (int i = 0; i < valueSet.length; i++) {
            if (CommonUtils.isRealChanged(valueSet[i])) {
                switch (fieldName) {
                    case "isallversion":
                        this.initTreeView();
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Pressing Enter repeatedly with the same text steps through the matches and wraps round. The
     * last index used is cached per text under pageId + "_preNodeIndex_" + text. For example, with
     * 3 matches and a cached "2", the index becomes (2+1) % 3 = 0, so focus returns to the first
     * match. Blank text does nothing.
     */
    public void search(SearchEnterEvent e) {
        String text = e.getText();
        if (StringUtils.isNotBlank(text)) {
            TreeView treeView = (TreeView) this.getView().getControl("changetreeview");
            if (treeView != null) {
                String rootCache = this.getPageCache().get(this.getView().getPageId() + "_treeNodes");
                // There is no cached tree until initTreeView has added a root, so there is nothing
                // to search yet.
                if (rootCache == null) {
                    return;
                }
                TreeNode root = SerializationUtils.fromJsonString(rootCache, TreeNode.class);
                if (root != null) {
                    List allMatchedNodes = TreeNodeHelper.findNodesByText(root, text);
                    if (allMatchedNodes != null && allMatchedNodes.size() > 0) {
                        String preIndexCache = this.getPageCache().get(this.getView().getPageId() + "_preNodeIndex_" + text);
                        int index;
                        if (StringUtils.isBlank(preIndexCache)) {
                            index = 0;
                        } else {
                            index = Integer.parseInt(preIndexCache);
                            ++index;
                            index %= allMatchedNodes.size();
                        }
                        this.getPageCache().put(this.getView().getPageId() + "_preNodeIndex_" + text, String.valueOf(index));
                        Object o = allMatchedNodes.get(index);
                        if (o == null) {
                            return;
                        }
                        // The raw list element is round-tripped through JSON so that it can be
                        // used as a TreeNode whatever type the helper put in the list.
                        TreeNode curNode = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(o), TreeNode.class);
                        allMatchedNodes.get(index);
                        // For a match that has children, each child is shown so the match opens
                        // beneath it; a leaf match is shown directly. In both cases the match
                        // itself then receives focus.
                        if (curNode.getChildren() != null) {
                            Iterator childIterator = curNode.getChildren().iterator();

                            while (childIterator.hasNext()) {
                                TreeNode child = (TreeNode) childIterator.next();
                                treeView.showNode(child.getId());
                            }
                        } else {
                            treeView.showNode(curNode.getId());
                        }

                        treeView.focusNode(curNode);
                    }
                }
            }
        }
    }


    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        String key = control.getKey();
        TreeView treeView = (TreeView) this.getView().getControl("changetreeview");

        switch (key) {
            case "refresh":
                this.initTreeView();
                break;
            // Showing every leaf opens the whole path down to it, so after this every branch of
            // the cached tree is expanded.
            case "expand":
                if (treeView != null) {
                    String searchNodesCacheKey = this.getView().getPageId() + "_treeNodes";
                    String rootStr = this.getPageCache().get(searchNodesCacheKey);
                    if (rootStr != null) {
                        TreeNode root = SerializationUtils.fromJsonString(rootStr, TreeNode.class);
                        if (root != null) {
                            List<TreeNode> leafNodes = TreeNodeHelper.getLeafNodes(root);
                            Iterator nodeIterator = leafNodes.iterator();
                            while (nodeIterator.hasNext()) {
                                TreeNode node = (TreeNode) nodeIterator.next();
                                treeView.showNode(node.getId());
                            }
                        }
                    }
                }
                break;
            // Every node except the root is collapsed, so the first level stays visible under the
            // expanded root.
            case "collapse":
                if (treeView != null) {
                    String searchNodesCacheKey = this.getView().getPageId() + "_treeNodes";
                    String rootStr = this.getPageCache().get(searchNodesCacheKey);
                    if (rootStr != null) {
                        TreeNode root = SerializationUtils.fromJsonString(rootStr, TreeNode.class);
                        if (root != null) {
                            List<TreeNode> allNodes = TreeNodeHelper.getAllNodes(root);
                            Iterator nodeIterator = allNodes.iterator();
                            while (nodeIterator.hasNext()) {
                                TreeNode node = (TreeNode) nodeIterator.next();
                                if (!root.getId().equals(node.getId())) {
                                    treeView.collapse(node.getId());
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the tree from the change log. It is called on bind, on refresh and when
     * isallversion changes.
     */
    private void initTreeView() {

        Boolean isAllVer = (Boolean) this.getModel().getValue("isallversion");
        String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("parentPageId");
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        if(parentView == null){
           return;
        }
        DynamicObject bill = parentView.getModel().getDataEntity(true);
        if (bill == null) {
            return;
        }
        String contentType = (String) this.getView().getFormShowParameter().getCustomParam("content_type");
        TreeView treeView = (TreeView) this.getView().getControl("changetreeview");
        String srcBillId = (String) this.getModel().getValue("billpkid");
        // Removes the root added by the previous build, whose id is the stored billpkid, so that a
        // rebuild replaces the tree instead of adding a second copy.
        treeView.deleteNode(srcBillId);
        if ("xbill".equals(contentType)) {
            // Resyncs billpkid and billname when the parent bill now points elsewhere, so the
            // builder and the next deleteNode use the current id.
            if (!String.valueOf(bill.get("amdsourcebillid")).equals(srcBillId)) {
                srcBillId = String.valueOf(bill.get("amdsourcebillid"));
                this.getModel().setValue("billpkid", srcBillId);
                this.getModel().setValue("billname", bill.getDataEntityType().getName());
            }
        } else {
            if (!String.valueOf(bill.getPkValue()).equals(srcBillId)) {
                srcBillId = String.valueOf(bill.getPkValue());
                this.getModel().setValue("billpkid", srcBillId);
                this.getModel().setValue("billname", bill.getDataEntityType().getName());
            }
        }

        String xlogEntityId = "conbs_changelog";

        XlogTreeBuilder builder = null;
        Map<String, Object> latestVersion;
        //open from x bill
        if ("xbill".equals(contentType)) {

            String billEntryInfo = this.getPageCache().get("billEntryInfo");
            Map<String, Map<String, String>> billEntryInfoMap = SerializationUtils.fromJsonString(billEntryInfo, Map.class);
            Map<String, Integer> rowIdSeqMap = XlogHelper.getEntryIdSeqMap4XBill(bill, billEntryInfoMap);
            // If no row-id-to-sequence map can be made, builder stays null and the method returns
            // after the old tree was already deleted, leaving the control empty.
            if (rowIdSeqMap != null) {
                builder = new XlogTreeBuilder(Long.valueOf(srcBillId), (Long) bill.getPkValue(), bill.getDataEntityType().getName(), rowIdSeqMap, xlogEntityId);
            }
            latestVersion = XlogHelper.getLatestVersion(Long.valueOf(srcBillId), (Long) bill.getPkValue(), xlogEntityId);
        } else {
            Map<String, Integer> rowIdSeqMap = XlogHelper.getEntryIdSeqMap(bill);
            if (rowIdSeqMap != null) {
                builder = new XlogTreeBuilder(Long.valueOf(srcBillId), bill.getDataEntityType().getName(), rowIdSeqMap, xlogEntityId);
            }
            latestVersion = XlogHelper.getLatestVersion(Long.valueOf(srcBillId), xlogEntityId);
        }
        if (builder == null) {
            return;
        }

        // The label shows the stored srcbillversion plus one. For example, a latest log row with
        // srcbillversion 2 is displayed as version 3.
        Integer srcBillVersion = (Integer) latestVersion.get("srcbillversion");
        srcBillVersion++;
        Label label = (Label) this.getView().getControl("versioninfo");
        label.setText(String.format(ResManager.loadKDString("版本信息(第%1$s版)", "ChangeContentPlugin_0", "conc-conbs"), srcBillVersion));
        TreeNode root;
        // Boolean.TRUE.equals treats an unset checkbox (null) the same as false, which means the
        // latest-change tree.
        if (Boolean.TRUE.equals(isAllVer)) {
            root = builder.buildAllVerTree();
            Label changeLable = (Label) this.getView().getControl("changelabel");
            changeLable.setText(String.format(ResManager.loadKDString("全部变更", "ChangeContentPlugin_1", "conc-conbs"), srcBillVersion));
        } else {
            root = builder.buildLastestVerTree();
            Label changeLable = (Label) this.getView().getControl("changelabel");
            changeLable.setText(String.format(ResManager.loadKDString("最近一次变更", "ChangeContentPlugin_2", "conc-conbs"), srcBillVersion));
        }
        if (root != null) {
            // The root is added and expanded, and the same tree is serialised so that search,
            // expand and collapse can walk it later.
            treeView.addNode(root);
            treeView.expand(root.getId());
            String searchNodesCacheKey = this.getView().getPageId() + "_treeNodes";
            this.getPageCache().put(searchNodesCacheKey, SerializationUtils.toJsonString(root));
        }
    }
}
