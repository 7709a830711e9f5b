// Stand-in for the platform's property tree builder.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * An entity's fields as a tree, entries as branches, under a root of id "0" (the root that the
 * tree's readers skip). The options leave out kinds of property, of entry and of entity (an entity
 * left out keeps its entries), and the primary key.
 */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", "0", type.getName());
        fill(root, type, "", option == null ? new PropTreeBuildOption() : option);
        return root;
    }

    private static void fill(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        boolean fieldsLeftOut = option.isInvalid(type.getClass());
        for (IDataEntityProperty property : type.getProperties()) {
            boolean entry = property instanceof EntryProp;
            if (entry ? option.isInvalid(((EntryProp) property).getItemType().getClass())
                    : fieldsLeftOut || option.isInvalid(property.getClass())
                    || !option.isIncludePKField() && property == type.getPrimaryKey()) {
                continue;
            }
            String id = prefix + property.getName();
            TreeNode node = new TreeNode(parent.getId(), id, property.getDisplayName().getLocaleValue());
            if (entry) {
                fill(node, ((EntryProp) property).getItemType(), id + ".", option);
            }
            parent.addChild(node);
        }
    }
}
