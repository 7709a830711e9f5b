/*
 * Builds a tree of form controls in which each node knows its parent and its children. addItem
 * attaches a child: it appends it to the child list and writes the parent's itemId, itemKey and
 * reference into the child. A parent's id and key must therefore be set before its children are
 * added. For fast lookup, nodes register themselves in a map held by the root through
 * putToRootMap. Once that map exists on a node, findSubNode consults only the map; otherwise it
 * scans just the direct children.
 */
package kd.conc.conbs.common.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.util.StringUtils;

public class ControlTreeNode implements Serializable {

    private static final long serialVersionUID = 8058961072717653715L;
    
    private String itemId;

    private String itemPid;

    /**
     * Back reference set by addItem. The field is not transient, so serializing one node also
     * serializes its parent chain and with it the whole connected tree.
     */
    private ControlTreeNode parentItem;

    private String itemKey;

    private String parentKey;

    private ILocaleString itemName;

    private ILocaleString displayName;

    private String itemType;

    private String visible;

    private boolean hidden;

    private boolean mustInput;

    private String comment;

    private List<ControlTreeNode> items;

    private boolean containsField;

    /**
     * Filled only on the node passed as root to putToRootMap, keyed by itemId; it stays null on
     * other nodes.
     */
    private Map<String,ControlTreeNode> rootTreeNodeMap;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemPid() {
        return itemPid;
    }

    public void setItemPid(String itemPid) {
        this.itemPid = itemPid;
    }

    public String getItemKey() {
        return itemKey;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public ILocaleString getItemName() {
        return itemName;
    }

    public void setItemName(ILocaleString itemName) {
        this.itemName = itemName;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public ILocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(ILocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public List<ControlTreeNode> getItems() {
        return items;
    }

    public void setItems(List<ControlTreeNode> items) {
        this.items = items;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public ControlTreeNode getParentItem() {
        return parentItem;
    }

    public void setParentItem(ControlTreeNode parentItem) {
        this.parentItem = parentItem;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        this.parentKey = parentKey;
    }

    /**
     * Null children are ignored, and the list is created on first use with room for two entries.
     * The child's parent id and key are copied at this moment, so changing this node's itemId or
     * itemKey later does not update children already added.
     */
    public void addItem(ControlTreeNode controlTreeNode) {
        if(controlTreeNode == null){
            return;
        }
        if(items == null){
            items = new ArrayList<>(2);
        }
        items.add(controlTreeNode);
        controlTreeNode.setItemPid(this.itemId);
        controlTreeNode.setParentKey(this.itemKey);
        controlTreeNode.setParentItem(this);
    }

    public boolean containsField() {
        return containsField;
    }

    public void setContainsField(boolean containsField) {
        this.containsField = containsField;
    }

    /**
     * Returns null for a null or empty id. When a root map is present, the lookup covers every
     * registered node but skips the child list, so a direct child that was never registered is not
     * found. Without the map, only direct children are searched, in order, and the first with a
     * matching itemId wins. For example, after root.addItem(a) with a's id "10" and no
     * putToRootMap call, root.findSubNode("10") returns a.
     */
    public ControlTreeNode findSubNode(String subNodeId) {
        if(StringUtils.isEmpty(subNodeId)){
            return null;
        }
        if(rootTreeNodeMap != null){
            return rootTreeNodeMap.get(subNodeId);
        }
        if(items == null){
            return null;
        }
        for(ControlTreeNode node:items){
            if(subNodeId.equals(node.itemId)){
                return node;
            }
        }
        return null;
    }

    /**
     * Registers this node in root's map under this node's itemId, creating the map with initial
     * capacity 256 on the first call. Registering a second node with the same id replaces the
     * first.
     */
    public void putToRootMap(ControlTreeNode root) {
        if(root.rootTreeNodeMap == null){
            root.rootTreeNodeMap = new HashMap<>(256);
        }
        root.rootTreeNodeMap.put(this.itemId,this);
    }
}
