// Stand-in for the platform's property tree builder: an entity's fields as a tree, entries as branches,
// under a root of id "0" (the root that the tree's readers skip).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", "0", type.getName());
        fill(root, type, "");
        return root;
    }

    private static void fill(TreeNode parent, DynamicObjectType type, String prefix) {
        for (IDataEntityProperty property : type.getProperties()) {
            String id = prefix + property.getName();
            TreeNode node = new TreeNode(parent.getId(), id, property.getDisplayName().getLocaleValue());
            if (property instanceof EntryProp) {
                fill(node, ((EntryProp) property).getItemType(), id + ".");
            }
            parent.addChild(node);
        }
    }
}
