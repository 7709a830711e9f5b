// Stand-in for the platform's tab in form metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<Object> {
}
