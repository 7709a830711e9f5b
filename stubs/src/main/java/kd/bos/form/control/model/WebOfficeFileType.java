// Stand-in for the platform's kinds of document the browser editor makes.
package kd.bos.form.control.model;

public enum WebOfficeFileType {
    word
}
