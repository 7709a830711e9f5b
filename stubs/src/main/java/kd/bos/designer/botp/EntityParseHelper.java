// Stand-in for the platform's field tree of a bill.
package kd.bos.designer.botp;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * Under the root (the entity), "billhead" holds the head fields and each entry its own; a base
 * data field holds the fields of the entity it references ("field.sub"). Node ids are the field
 * keys.
 */
public class EntityParseHelper {
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType type = parameter.getEntityType();
        String caption = type.getDisplayName().getLocaleValue();
        TreeNode root = new TreeNode("", type.getName(), caption);
        TreeNode head = new TreeNode(root.getId(), "billhead", caption);
        root.addChild(head);
        fill(root, head, type, parameter);
        return root;
    }

    private static void fill(TreeNode entryParent, TreeNode fieldParent, DynamicObjectType type, BillTreeBuildParameter parameter) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (forbidden(property, parameter.getForbidClassType())
                    || !parameter.isIncludePKField() && property == type.getPrimaryKey()) {
                continue;
            }
            String caption = property.getDisplayName().getLocaleValue();
            if (property instanceof EntryProp) {
                TreeNode entry = new TreeNode(entryParent.getId(), property.getName(), caption);
                entryParent.addChild(entry);
                fill(entry, entry, ((EntryProp) property).getItemType(), parameter);
                continue;
            }
            TreeNode node = new TreeNode(fieldParent.getId(), property.getName(), caption);
            fieldParent.addChild(node);
            if (property instanceof BasedataProp && ((BasedataProp) property).getComplexType() != null) {
                DynamicObjectType refType = ((BasedataProp) property).getComplexType();
                for (IDataEntityProperty ref : refType.getProperties()) {
                    if (!(ref instanceof DynamicCollectionProperty) && ref != refType.getPrimaryKey()
                            && !forbidden(ref, parameter.getForbidRefPropFieldTypes())) {
                        node.addChild(new TreeNode(node.getId(), node.getId() + "." + ref.getName(), ref.getDisplayName().getLocaleValue()));
                    }
                }
            }
        }
    }

    private static boolean forbidden(IDataEntityProperty property, Set<Class<?>> types) {
        return types != null && types.stream().anyMatch(t -> t.isInstance(property));
    }
}
