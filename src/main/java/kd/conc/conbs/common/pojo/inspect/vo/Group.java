package kd.conc.conbs.common.pojo.inspect.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 审查面板中的分组
 */
public class Group {
    private String id;
    private int seq;
    private String title;
    private String type;// llmInspect、cusInspect、partInspect、termInspect
    private String tips;
    private List<InspectItemVo> items = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public List<InspectItemVo> getItems() {
        return items;
    }

    public void setItems(List<InspectItemVo> items) {
        this.items = items;
    }

    public void addItems(List<InspectItemVo> items) {
        this.items.addAll(items);
    }
}
