// Stand-in for the platform's node of a bill's downstream links: the row and the rows made from it.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkDownNode {
    private final BFRowId rowId;
    private final List<BFRowLinkDownNode> childNodes = new ArrayList<>();

    public BFRowLinkDownNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The direct targets, to which links are added. */
    public List<BFRowLinkDownNode> getChildNodes() {
        return childNodes;
    }

    /** Every node downstream of this one, nearest first. */
    public List<BFRowLinkDownNode> findAllChildNodes() {
        List<BFRowLinkDownNode> all = new ArrayList<>();
        for (BFRowLinkDownNode child : childNodes) {
            all.add(child);
            all.addAll(child.findAllChildNodes());
        }
        return all;
    }
}
