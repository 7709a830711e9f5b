// Stand-in for the platform's link policy of a conversion rule: the source entry it pushes by.
package kd.bos.entity.botp;

public class LinkEntityPolicy {
    private final String sourceEntryKey;

    public LinkEntityPolicy(String sourceEntryKey) {
        this.sourceEntryKey = sourceEntryKey;
    }

    public String getSourceEntryKey() {
        return sourceEntryKey;
    }
}
