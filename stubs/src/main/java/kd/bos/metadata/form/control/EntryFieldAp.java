// Stand-in for the platform's field control in an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
