/*
 * Holds display options for a tree: whether several nodes can be selected, whether full text is
 * shown, and sets of node identifiers to exclude, to show exclusively, and already selected. The
 * defaults are single selection, full text shown, and three empty, non-null sets, so callers can
 * add to the sets without setting them first. The setters accept any set, including null.
 */
package kd.conc.conbs.common.pojo;

import java.util.HashSet;
import java.util.Set;

public class  TreeNodeParams {

    /**
     * 树是否支持多选
     */
    private boolean isMulti = false;

    /**
     * 是否展示全文本 默认展示
     */
    private boolean displayFullText = true;

    /**
     * 树中的排除节点
     */
    private Set<String> excludeNodes = new HashSet<>();

    /**
     * 树中仅显示的节点
     */
    private Set<String> includeNodes = new HashSet<>();

    /**
     * 已经选择的关联字段.Number
     */
    private Set<String> selectedNodes = new HashSet<>();

    public boolean isMulti() {
        return isMulti;
    }

    public void setMulti(boolean multi) {
        isMulti = multi;
    }

    public Set<String> getExcludeNodes() {
        return excludeNodes;
    }

    public void setExcludeNodes(Set<String> excludeNodes) {
        this.excludeNodes = excludeNodes;
    }

    public Set<String> getIncludeNodes() {
        return includeNodes;
    }

    public void setIncludeNodes(Set<String> includeNodes) {
        this.includeNodes = includeNodes;
    }

    public Set<String> getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(Set<String> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }

    public boolean isDisplayFullText() {
        return displayFullText;
    }

    public void setDisplayFullText(boolean displayFullText) {
        this.displayFullText = displayFullText;
    }
}
