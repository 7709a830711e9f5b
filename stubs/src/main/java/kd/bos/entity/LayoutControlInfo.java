// Stand-in for the platform's switch between bill type layouts and plain layouts.
package kd.bos.entity;

public class LayoutControlInfo {
    /** Bills lay out by bill type only where bill types are configured; the metadata has none. */
    public static boolean isBillTypeLayout() {
        return false;
    }
}
