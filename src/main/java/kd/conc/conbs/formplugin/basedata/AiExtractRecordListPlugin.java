/*
 * List plugin for the contract extraction record list; its only hook passes preOpenForm to the
 * base list plugin.
 */
package kd.conc.conbs.formplugin.basedata;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 *@Descriptoin 合同抽取记录列表插件
 */
public class AiExtractRecordListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

    }
}
