// Stand-in for the module's tree helper: walks a tree node and its descendants.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeHelper {
    /** The nodes, root first, whose text holds the text. */
    public static List<TreeNode> findNodesByText(TreeNode root, String text) {
        List<TreeNode> found = new ArrayList<>();
        for (TreeNode node : getAllNodes(root)) {
            if (node.getText() != null && node.getText().contains(text)) {
                found.add(node);
            }
        }
        return found;
    }

    /** The nodes without children. */
    public static List<TreeNode> getLeafNodes(TreeNode root) {
        List<TreeNode> leaves = new ArrayList<>();
        for (TreeNode node : getAllNodes(root)) {
            if (node.getChildren() == null || node.getChildren().isEmpty()) {
                leaves.add(node);
            }
        }
        return leaves;
    }

    /** The root and all nodes below it, depth first. */
    public static List<TreeNode> getAllNodes(TreeNode root) {
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(root);
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                nodes.addAll(getAllNodes(child));
            }
        }
        return nodes;
    }
}
