// Stand-in for the platform's tab page in form metadata.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<Object> {
}
