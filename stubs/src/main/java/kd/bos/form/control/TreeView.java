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

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        nodeClickListeners.add(listener);
    }

    /** The top nodes, as the user sees them. */
    public List<TreeNode> getRoots() {
        return roots;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public void addNodes(List<TreeNode> nodes) {
        roots.addAll(nodes);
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

    public void focusNode(TreeNode node) {
        state.focusNodeId = node.getId();
    }

    public void showNode(String nodeId) {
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
        public List<Map<String, Object>> getSelectedNodes() {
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
