/*
 * Base of the document element types: a type label set by subclasses, plus optional start and end
 * positions.
 */
package kd.conc.conbs.common.pojo.doc;

/**
 * WORD文档 元素基类
 */
public class Element {

    /**
     * There is no setter; subclasses such as Text assign it in their constructors, and a plain
     * Element keeps null.
     */
    protected String type;

    /**
     * Boxed, so an unset position is null rather than zero.
     */
    private Integer start;

    private Integer end;

    public String getType() {
        return type;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public Integer getEnd() {
        return end;
    }

    public void setEnd(Integer end) {
        this.end = end;
    }
}
