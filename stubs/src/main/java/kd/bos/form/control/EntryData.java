// Stand-in for the platform's page of rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;
    private final int startIndex;
    private final int pageCount;

    public EntryData(DynamicObject[] dataEntitys, int startIndex, int pageCount) {
        this.dataEntitys = dataEntitys;
        this.startIndex = startIndex;
        this.pageCount = pageCount;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return startIndex + dataEntitys.length;
    }

    public int getPageCount() {
        return pageCount;
    }
}
