/*
 * Checks the pick-field mapping form: for source A the picker lists OCR fields and adds each
 * picked field as one new row, with earlier picks shown as already selected; changing the source
 * resets the rows and other sources do not open the picker.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class PickFieldMappingPluginTest {
    private static final String NL = System.lineSeparator();
    private final ShellScript shell = new ShellScript();

    @Test
    void thePickedFieldsBecomeNewRowsOnceEach() {
        shell.run("open mscon_pickmapping", "set number P1", "set name Map", "set picksource A");
        // With no OCR fields stored, the picker is not opened and a tip is shown instead.
        assertTrue(shell.run("click showpickfieldlist").contains("[tip] 获取“提取字段”为空，请联系管理员处理。"));
        shell.run("insert ocr_tiefield fnumber=partya fname=甲方", "insert ocr_tiefield fnumber=partyb fname=乙方",
                "insert ocr_tiefield fnumber=amount fname=合同金额");
        shell.run("click showpickfieldlist", "click pickfieldtree partya", "click pickfieldtree amount", "click btnok");
        String out = shell.run("click showpickfieldlist", "click pickfieldtree partyb", "click btnok", "show");
        // Reopening the picker passes the fields already picked as selectedFields.
        assertTrue(out.contains("selectedFields=[\"partya\",\"amount\"]"), out);
        // Only partyb is added the second time, so the earlier rows are neither repeated nor
        // reordered.
        assertTrue(out.contains("entryentity: 3 rows" + NL + "    0: seq=1, pickfieldnumber=partya, pickfieldname=甲方" + NL
                + "    1: seq=2, pickfieldnumber=amount, pickfieldname=合同金额" + NL
                + "    2: seq=3, pickfieldnumber=partyb, pickfieldname=乙方" + NL), out);
        assertTrue(shell.run("op save").contains("save succeeded"));
    }

    @Test
    void changingTheSourceResetsTheRowsAndOnlySourceAOpensThePicker() {
        shell.run("insert ocr_tiefield fnumber=partya fname=甲方", "open mscon_pickmapping", "set picksource A",
                "click showpickfieldlist", "click pickfieldtree partya", "click btnok");
        String out = shell.run("set picksource B", "show", "click showpickfieldlist");
        // Switching to B leaves one blank row, and the picker button calls no service and opens no
        // form.
        assertTrue(out.contains("entryentity: 1 rows" + NL + "    0: seq=1" + NL), out);
        assertFalse(out.contains("[service]") || out.contains("[form] mscon_selectpickfield opened"), out);
    }
}
