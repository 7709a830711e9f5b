// Stand-in for the platform's label of a timeline item.
package kd.bos.form.control;

public class TimelineLabelOption {
}
