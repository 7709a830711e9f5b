/*
 * A list plugin whose form-opening hook only hands the event to the base list plugin and adds no
 * behaviour.
 */
package kd.conc.conbs.formplugin.basedata;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class AiCompareListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }
}
