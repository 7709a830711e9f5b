// Stand-in for the platform's answer of a base data reference check: whether the record is referenced.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final boolean refence;

    public BaseDataCheckRefrenceResult(boolean refence) {
        this.refence = refence;
    }

    public boolean isRefence() {
        return refence;
    }
}
