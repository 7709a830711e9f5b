// Stand-in for the platform's tree entry grid: an entry grid whose rows fold as a tree.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
