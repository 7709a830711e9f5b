/*
 * Holds three flags saying whether WPS content, ranges and bookmarks should be fetched. All three
 * default to false, so a fresh instance asks for none of them until the setters are called.
 */
package kd.conc.conbs.common.pojo;

/**
 * wps构造参数
 *
 */
public class WpsInfoParams {

    /**
     * 是否获取内容
     */
    private boolean content;
    /**
     * 是否获取范围
     */
    private boolean range;
    /**
     * 是否获取书签
     */
    private boolean bookmarks;

    public boolean isContent() {
        return content;
    }

    public void setContent(boolean content) {
        this.content = content;
    }

    public boolean isRange() {
        return range;
    }

    public void setRange(boolean range) {
        this.range = range;
    }

    public boolean isBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(boolean bookmarks) {
        this.bookmarks = bookmarks;
    }
}
