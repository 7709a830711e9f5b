// Stand-in for the platform's tree node: id, parent id, text and children; serialized as JSON.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean leaf;
    private Object data;
    private String color;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened, Object data) {
        this(parentid, id, text, data);
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The node with this id, this one or any below it; null where none. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** The node with this id, looking at most depth levels down. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds to found the nodes whose text holds the text, looking at most depth levels down; returns found. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, int depth) {
        if (text != null && searchText != null && text.contains(searchText)) {
            found.add(this);
        }
        if (children != null && depth > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(found, searchText, depth - 1);
            }
        }
        return found;
    }

    /** Removes the child with this id, at any depth below; true where one was removed. */
    public boolean deleteChildNode(String nodeId) {
        if (children == null) {
            return false;
        }
        if (children.removeIf(c -> nodeId.equals(c.getId()))) {
            return true;
        }
        for (TreeNode child : children) {
            if (child.deleteChildNode(nodeId)) {
                return true;
            }
        }
        return false;
    }
}
