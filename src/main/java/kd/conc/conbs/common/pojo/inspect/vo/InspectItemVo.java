package kd.conc.conbs.common.pojo.inspect.vo;

/**
 * 审查面板中的审查项
 */
public class InspectItemVo {
    private String itemId;// 审查项标识
    private int itemSeq;// 序号
    private String title;// 标题
    private String status;// 状态：waiting、success、fail、error
    private String msg;// 提示信息

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getItemSeq() {
        return itemSeq;
    }

    public void setItemSeq(int itemSeq) {
        this.itemSeq = itemSeq;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
