/*
 * Checks the source-entity filter of the examine and extract record lists, whose options are
 * printed as number and name pairs. The examine list offers the contract and review task but no
 * payment plans. The extract list offers the contract and payment plans but no review task. The
 * second test inserts form metadata to show which inheriting forms are left out.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class AiOpRecordListPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theSourceFilterOffersTheExaminableOrTheExtractableForms() {
        String examine = shell.run("list mscon_examinerecord", "close");
        assertTrue(examine.contains("[filter] examsrcentity.name: ") && examine.contains("mscon_contract 合同")
                && examine.contains("mscon_reviewtask 预审任务"), examine);
        // The base templates themselves are not offered here.
        assertFalse(examine.contains("mscon_performplanout") || examine.contains("mscon_entitytpl"), examine);
        String extract = shell.run("list mscon_extractrecord");
        assertTrue(extract.contains("[filter] extractsrcentity.name: ") && extract.contains("mscon_contract 合同")
                && extract.contains("mscon_performplanout 付款履约计划"), extract);
        assertFalse(extract.contains("mscon_reviewtask") || extract.contains("mscon_conperformtpl"), extract);
    }

    @Test
    void extensionsIntermediatesTemplatesAndType2FormsAreLeftOut() {
        // All but the last form inherit mscon_entitytpl; the last inherits mscon_conperformtpl.
        String path = " inheritpath=mscon_entitytpl,bos_bill";
        shell.run("insert bos_formmeta id=mscon_pur number=mscon_pur name=Purchase istemplate=false" + path,
                "insert bos_formmeta id=mscon_pur_ext number=mscon_pur_ext name=Ext istemplate=false" + path,
                "insert bos_formmeta id=mscon_contractbill number=mscon_contractbill name=Bill istemplate=false" + path,
                "insert bos_formmeta id=mscon_layout number=mscon_layout name=Layout istemplate=false type=2" + path,
                "insert bos_formmeta id=mscon_tpl2 number=mscon_tpl2 name=Tpl istemplate=true" + path,
                "insert bos_formmeta id=mscon_xperformplanout number=mscon_xperformplanout name=XPlan istemplate=false"
                        + " inheritpath=mscon_conperformtpl,bos_bill");
        // Only mscon_pur is offered; the extension, the bill form, the type 2 layout, the template
        // and the form on the performance base are all dropped.
        String out = shell.run("list mscon_extractrecord");
        assertTrue(out.contains("mscon_pur Purchase"), out);
        for (String left : new String[] {"Ext", "Bill", "Layout", "Tpl", "XPlan"}) {
            // The space before each name matches the name column after a number, not text inside a
            // number.
            assertFalse(out.contains(" " + left), out);
        }
    }
}
