// Stand-in for the platform's sides of a split panel.
package kd.bos.form.control;

public enum SplitDirection {
    left
}
