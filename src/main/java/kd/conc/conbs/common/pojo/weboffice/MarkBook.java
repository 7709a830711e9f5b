package kd.conc.conbs.common.pojo.weboffice;

/**
 * 书签
 */
public class MarkBook {
    private String name;
    private Integer start;
    private Integer end;
    private String type;
    private String value;

    public MarkBook(String name, Integer start, Integer end) {
        this.name = name;
        this.start = start;
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public Integer getStart() {
        return start;
    }

    public Integer getEnd() {
        return end;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
