// Stand-in for the platform's tree control: its nodes, the focused and checked ones, and node clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final TreeState state = new TreeState();
    private boolean multi;
    private final Set<String> expanded = new LinkedHashSet<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }


    public void addNode(TreeNode node) {
        roots.add(node);
        opened(node);
    }

    /** A node made opened shows its children until it is collapsed. */
    private void opened(TreeNode node) {
        if (node.isIsOpened()) {
            expanded.add(node.getId());
        }
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::opened);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        roots.clear();
        state.checked.clear();
        state.focusNodeId = null;
    }

    public void deleteNode(String nodeId) {
        if (!roots.removeIf(root -> root.getId().equals(nodeId))) {
            roots.forEach(root -> root.deleteChildNode(nodeId));
        }
        state.checked.remove(nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        nodeIds.forEach(this::deleteNode);
    }

    public void collapse(String nodeId) {
        expanded.remove(nodeId);
    }

    public void setCustomeStyles(String styles) {
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void checkNode(TreeNode node) {
        state.checked.add(node.getId());
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(this::checkNode);
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    private TreeNode find(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** The node takes the focus, and its ancestors open so that it shows. */
    public void focusNode(TreeNode node) {
        state.focusNodeId = node.getId();
        showNode(node.getId());
    }

    /** Opens the node's ancestors, so that the node shows. */
    public void showNode(String nodeId) {
        TreeNode node = find(nodeId);
        while (node != null && node.getParentid() != null && find(node.getParentid()) != null) {
            expanded.add(node.getParentid());
            node = find(node.getParentid());
        }
    }

    /** The nodes as the tree shows them, one a line, indented: an open node's children under it; "+" marks a closed node with children, "*" the focused node. */
    public List<String> shownLines() {
        List<String> lines = new ArrayList<>();
        roots.forEach(root -> shownLines(root, "", lines));
        return lines;
    }

    private void shownLines(TreeNode node, String indent, List<String> lines) {
        boolean hasChildren = node.getChildren() != null && !node.getChildren().isEmpty();
        boolean open = hasChildren && expanded.contains(node.getId());
        lines.add(indent + (hasChildren && !open ? "+ " : "") + node.getText() + (node.getColor() == null ? "" : " (" + node.getColor() + ")")
                + (node.getId().equals(state.focusNodeId) ? " *" : ""));
        if (open) {
            node.getChildren().forEach(child -> shownLines(child, indent + "  ", lines));
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    /** A click on a node: it takes the focus (and, in a multi-select tree, its check turns), then the listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        state.focusNodeId = nodeId;
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(nodeClickListeners)) {
            listener.treeNodeClick(e);
        }
    }

    /** A user's click on a node by its id. */
    public void clickNode(String nodeId) {
        TreeNode node = find(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("No node " + nodeId + " in " + getKey());
        }
        if (multi && !state.checked.remove(nodeId)) {
            state.checked.add(nodeId);
        }
        treeNodeClick(node.getParentid(), nodeId);
    }

    /** Stand-in for the platform's tree state: the focused node and the checked ones. */
    public class TreeState {
        private String focusNodeId;
        private final Set<String> checked = new LinkedHashSet<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        /** The checked nodes, each as {id, parentid, text}. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                TreeNode node = find(id);
                if (node != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", node.getId());
                    map.put("parentid", node.getParentid());
                    map.put("text", node.getText());
                    nodes.add(map);
                }
            }
            return nodes;
        }
    }
}
