// Stand-in for the platform's root control of a form's metadata.
package kd.bos.metadata.form;

public class FormAp extends ContainerAp<Object> {
}
