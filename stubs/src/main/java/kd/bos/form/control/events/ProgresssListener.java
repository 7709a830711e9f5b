// Stand-in for the platform's listener of a progress bar.
package kd.bos.form.control.events;

public interface ProgresssListener {
    default void onProgress(ProgressEvent e) {
    }
}
