// Stand-in for the platform's message posted to an embedded page.
package kd.bos.entity;

public class IFrameMessage {
    private Object content;

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }
}
