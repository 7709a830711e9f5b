/*
 * Document element that owns an ordered list of child elements of one type.
 */
package kd.conc.conbs.common.pojo.doc;

import java.util.ArrayList;
import java.util.List;

/**
 * WORD文档 容器元素
 */
public class Container<T extends Element> extends Element {

    private final List<T> elements = new ArrayList<>();

    /**
     * Returns the live list, so children are added through it; the field is final and never
     * replaced.
     */
    public List<T> getElements() {
        return elements;
    }
}
