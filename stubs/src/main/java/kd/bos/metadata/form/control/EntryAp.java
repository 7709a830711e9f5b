// Stand-in for the platform's entry grid in form metadata: it holds the entry's field controls.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class EntryAp extends ContainerAp<Object> {
}
