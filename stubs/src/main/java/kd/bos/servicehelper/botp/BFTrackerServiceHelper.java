// Stand-in for the platform's document link tracker: answers from the links that pushes left (kd.bos.host.Links).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.host.Links;

/**
 * A node's row id names the record's table and id (no entry rows are linked).
 */
public class BFTrackerServiceHelper {
    /** The records pushed from each of these, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] ids) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Long id : ids) {
            for (Object[] link : Links.of(entityNumber, id, true)) {
                targets.computeIfAbsent((String) link[2], k -> new HashSet<>()).add((Long) link[3]);
            }
        }
        return targets;
    }

    /** Each record's chain of sources, nearest first. */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityNumber, Long[] ids, boolean onlyDirect) {
        Map<Long, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (Long id : ids) {
            nodes.put(id, upNode(entityNumber, id));
        }
        return nodes;
    }

    /** Each record's chain of targets, nearest first. */
    public static Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes(String entityNumber, Long[] ids, boolean onlyDirect) {
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (Long id : ids) {
            nodes.put(id, downNode(entityNumber, id));
        }
        return nodes;
    }

    private static BFRowLinkUpNode upNode(String entityNumber, Long id) {
        BFRowLinkUpNode node = new BFRowLinkUpNode(rowId(entityNumber, id));
        for (Object[] link : Links.of(entityNumber, id, false)) {
            node.getSourceNodes().add(upNode((String) link[0], (Long) link[1]));
        }
        return node;
    }

    private static BFRowLinkDownNode downNode(String entityNumber, Long id) {
        BFRowLinkDownNode node = new BFRowLinkDownNode(rowId(entityNumber, id));
        for (Object[] link : Links.of(entityNumber, id, true)) {
            node.getChildNodes().add(downNode((String) link[2], (Long) link[3]));
        }
        return node;
    }

    private static BFRowId rowId(String entityNumber, Long id) {
        TableDefine table = EntityMetadataCache.loadTableDefine(entityNumber, entityNumber);
        return new BFRowId(table == null ? null : table.getTableId(), id);
    }
}
