/*
 * Variable group tree list: every node refresh puts "createtime asc" into the tree model's "order"
 * query parameter, so groups list oldest first.
 */
package kd.conc.conbs.formplugin.basedata;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

/**
 * @description: 变量分组列表插件
 */
public class VarDataGroupTreeListPlugin extends AbstractTreeListPlugin {
    /**
     * 刷新节点事件，用于重新添加排序规则
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        treeModel.getQueryParas().put("order", "createtime asc");
    }


}
