/*
 * Form plugin for the contract extraction record page; its only hook runs the base preOpenForm
 * handler and reads the form id of the show parameter.
 */
package kd.conc.conbs.formplugin.basedata;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 *@Descriptoin 合同抽取记录表单页面插件
 */
public class AiExtractRecordPlugin extends AbstractBasePlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().getFormId();

    }
}
