/*
 * A base-data form plugin for examine records that hooks the pre-open stage and runs the base
 * plugin's handling first.
 */
package kd.conc.conbs.formplugin.basedata;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AiExamineRecordPlugin extends AbstractBasePlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String formId = formShowParameter.getFormId();
    }

}
