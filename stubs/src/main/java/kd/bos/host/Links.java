// Part of the stand-in platform.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

/**
 * The links that a document-to-document push leaves between a source record and the target record
 * made from it, which the tracker answers from.
 */
public final class Links {
    /**
     * Links are kept only in this static list in memory, not in the database, so they are gone
     * after reset or a new JVM.
     */
    private static final List<Object[]> LINKS = new ArrayList<>();

    private Links() {
    }

    static synchronized void reset() {
        LINKS.clear();
    }

    public static synchronized void add(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        LINKS.add(new Object[] {sourceEntity, Store.key(sourceId), targetEntity, Store.key(targetId)});
    }

    /** The links {source entity, source id, target entity, target id} from a record (down) or to it (up). */
    public static synchronized List<Object[]> of(String entity, Object id, boolean down) {
        List<Object[]> found = new ArrayList<>();
        int at = down ? 0 : 2;
        for (Object[] link : LINKS) {
            if (link[at].equals(entity) && link[at + 1].equals(Store.key(id))
                    && Store.exists((String) link[2 - at], link[3 - at])) {
                found.add(link);
            }
        }
        return found;
    }
}
