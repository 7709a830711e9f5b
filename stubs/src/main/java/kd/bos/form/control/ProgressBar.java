// Stand-in for the platform's progress bar: its listeners, whether it runs, and the percent shown; the shell's click plays the browser's poll.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> progressListeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        progressListeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** A browser's poll of the bar (the shell's click): the listeners give the progress, which is printed. */
    @Override
    public void click() {
        kd.bos.form.control.events.ProgressEvent e = new kd.bos.form.control.events.ProgressEvent(this);
        e.setProgress(percent);
        new ArrayList<>(progressListeners).forEach(l -> l.onProgress(e));
        percent = e.getProgress();
        kd.bos.host.Session.current().print("[progress] " + getKey() + " " + percent + (running ? "" : " (stopped)"));
    }
}
