// Stand-in for the platform's state of a grid on the client: the focused row and the rows a page holds.
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private int pageRows = 10000;

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getPageRows() {
        return pageRows;
    }
}
