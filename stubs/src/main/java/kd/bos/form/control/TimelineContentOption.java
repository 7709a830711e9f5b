// Stand-in for the platform's content of a timeline item: a title and lines of text.
package kd.bos.form.control;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineContentOption {
    private final LocaleString title;
    private final List<TimelineText> texts;

    public TimelineContentOption(LocaleString title, List<TimelineText> texts) {
        this.title = title;
        this.texts = texts;
    }

    @Override
    public String toString() {
        return title.getLocaleValue() + (texts == null || texts.isEmpty() ? "" : " " + texts);
    }
}
