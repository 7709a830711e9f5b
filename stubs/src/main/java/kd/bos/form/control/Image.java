// Stand-in for the platform's image control.
package kd.bos.form.control;

public class Image extends Control {
}
