/*
 * Shows a checkable flat tree of pick fields and returns the checked ones to the parent form.
 * Before binding, it builds one child per entry of the allFields custom param under a root with id
 * "root", checking those whose number is in selectedFields. On OK it turns the checked children
 * back into maps with pickfieldnumber and pickfieldname, the keys that
 * PickFieldMappingPlugin.addEntryRow writes into entry rows.
 */
package kd.conc.conbs.formplugin.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择提取字段
 */
public class SelectPickFieldPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        String[] btnKeys = {"btnok"};
        this.addClickListeners(btnKeys);

    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<Map<String, Object>> allFields = (List<Map<String, Object>>)showParameter.getCustomParam("allFields");
        Collection<String> selectedFields = (Collection<String>)showParameter.getCustomParam("selectedFields");
        // If either param is missing, the tree is left without nodes.
        if (allFields == null || selectedFields == null) {
            return;
        }
        // Copied into a set for constant-time lookups in the loop below.
        Set<String> selectedFieldSet = new HashSet<>(selectedFields);
        // 已选中的提取字段
        List<TreeNode> selectNodes = new ArrayList<>(selectedFieldSet.size());
        // 全部可选中的提取字段
        List<TreeNode> allChildrenNodes = new ArrayList<>(allFields.size());
        for (Map<String, Object> field : allFields) {
            String pickFieldNumber = (String)field.get("pickfieldnumber");
            // Every field hangs directly under "root", with the field number as node id and its
            // name as text; click relies on this parent id.
            TreeNode child = new TreeNode("root", pickFieldNumber, (String)field.get("pickfieldname"));
            allChildrenNodes.add(child);
            if (selectedFieldSet.contains(pickFieldNumber)) {
                selectNodes.add(child);
            }
        }
        // 添加树根节点
        TreeView tree = this.getControl("pickfieldtree");
        TreeNode root = new TreeNode("", "root",
            ResManager.loadKDString("全部字段", "SelectPickFieldPlugin_0", "conc-conbs", new Object[0]));
        root.addChildren(allChildrenNodes);
        tree.addNode(root);
        tree.expand("root");
        tree.checkNodes(selectNodes);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button && "btnok".equals(((Button)source).getKey())) {
            TreeView tree = this.getControl("pickfieldtree");
            List<Map<String, Object>> selectedNodes = tree.getTreeState().getCheckedNodes();
            // With nothing checked, no data is returned and the form just closes.
            if (!selectedNodes.isEmpty()) {
                List<Map<String, Object>> returnData = new ArrayList<>(selectedNodes.size());
                for (Map<String, Object> node : selectedNodes) {
                    // Filtering on parent id "root" drops the root node itself when it is checked.
                    if ("root".equals(node.get("parentid"))) {
                        // 选中的一级节点，即字段
                        Map<String, Object> fieldMap = new HashMap<>(4);
                        fieldMap.put("pickfieldnumber", node.get("id"));
                        fieldMap.put("pickfieldname", node.get("text"));
                        returnData.add(fieldMap);
                    }
                }
                // Preset fields stay checked, so they are returned again unless the user unchecked
                // them.
                this.getView().returnDataToParent(returnData);
            }
            this.getView().close();
        }
    }
}
