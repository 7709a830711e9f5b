// Stands in for the pre-review task's start form (mscon_reviewtask_start), whose plug-ins are not in the project: OK stores the task and returns updatestatus.
package kd.bos.host;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReviewTaskStart extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    /** OK: a mscon_reviewtask for the source bill the opener named, then {"updatestatus":"true"} back to it. */
    @Override
    public void click(EventObject e) {
        DynamicObject task = Store.create("mscon_reviewtask");
        task.set("billno", "RT-" + Store.newId());
        task.set("conname", getView().getFormShowParameter().getCustomParam("contractname"));
        task.set("connumber", getView().getFormShowParameter().getCustomParam("contractno"));
        task.set("reviewsourceentity", getView().getFormShowParameter().getCustomParam("reviewsourceentity"));
        task.set("reviewsourceid", Long.parseLong(getView().getFormShowParameter().getCustomParam("reviewsourceid")));
        task.set("createtime", new Date());
        Store.save(task);
        getView().returnDataToParent(Collections.singletonMap("updatestatus", "true"));
        getView().close();
    }
}
