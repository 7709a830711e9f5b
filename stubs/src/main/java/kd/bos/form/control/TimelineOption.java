// Stand-in for the platform's timeline item: its content and label.
package kd.bos.form.control;

public class TimelineOption {
    private TimelineContentOption content;
    private TimelineLabelOption label;

    public void setContent(TimelineContentOption content) {
        this.content = content;
    }

    public void setLabel(TimelineLabelOption label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
