// Stand-in for the platform's node of a bill's upstream links: the row and the rows it came from.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sourceNodes = new ArrayList<>();

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The direct sources, to which links are added. */
    public List<BFRowLinkUpNode> getSourceNodes() {
        return sourceNodes;
    }

    /** Every node upstream of this one, nearest first. */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        for (BFRowLinkUpNode source : sourceNodes) {
            all.add(source);
            all.addAll(source.findAllSourceNodes());
        }
        return all;
    }
}
