// Stand-in for the platform's line of text of a timeline item, with its style.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText {
    private final LocaleString text;
    private final Object style;

    public TimelineText(LocaleString text, Object style) {
        this.text = text;
        this.style = style;
    }

    @Override
    public String toString() {
        return text.getLocaleValue();
    }
}
