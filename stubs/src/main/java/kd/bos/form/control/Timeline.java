// Stand-in for the platform's timeline control: the items it shows (printed).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Session;

public class Timeline extends Control {
    private List<TimelineOption> options = new ArrayList<>();

    public void setClientTimelineOptions(List<TimelineOption> options) {
        this.options = options;
        Session.current().print("[timeline] " + getKey() + ": " + options.size() + " items");
        for (TimelineOption option : options) {
            Session.current().print("  " + option);
        }
    }
}
