/*
 * Read-only record of one attachment: all eight values are fixed by the constructor, and the class
 * offers only getters.
 */
package kd.conc.conbs.common.pojo;

import java.util.Date;

public class TdaAttachInfo {
    private String uid;
    private String creator;
    private Date createTime;
    private String url;
    private String name;
    private String type;
    /**
     * Size is kept as text, not as a number.
     */
    private String size;
    private String description;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public TdaAttachInfo(String uid, String creator, Date createTime, String url, String name, String type,
            String size, String description) {
        this.uid = uid;
        this.creator = creator;
        this.createTime = createTime;
        this.url = url;
        this.name = name;
        this.type = type;
        this.size = size;
        this.description = description;
    }

    public String getUid() {
        return uid;
    }

    public String getCreator() {
        return creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    public String getDescription() {
        return description;
    }
}
