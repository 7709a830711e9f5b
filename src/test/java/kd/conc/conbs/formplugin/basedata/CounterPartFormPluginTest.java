/*
 * Checks the counterpart form's default flags: within each of the address, contact and bank
 * entries, checking one row's default unchecks the others, and a picked administrative division is
 * copied to the same row.
 */
package kd.conc.conbs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class CounterPartFormPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void checkingADefaultAddressUnchecksTheOtherRowsAndIsSaved() {
        shell.run("open mscon_counterpart", "set number CP1", "set name Partner", "addrow entry_address", "addrow entry_address",
                "addrow entry_address", "set isdefault_addresss true 0", "set isdefault_addresss true 2", "op save", "close");
        String out = shell.run("open mscon_counterpart 100001", "show");
        // Saving gives the header id 100001 and the three address rows 100002 to 100004; row 0
        // lost its flag when row 2 was checked.
        assertTrue(out.contains("0: id=100002, seq=1" + System.lineSeparator()), out);
        assertTrue(out.contains("2: id=100004, seq=3, isdefault_addresss=true"), out);
    }

    @Test
    void eachEntryKeepsItsOwnDefaultAndUncheckingLeavesNone() {
        String out = shell.run("open mscon_counterpart", "addrow entry_address", "set isdefault_addresss true 0",
                "addrow entry_linkman", "addrow entry_linkman", "set isdefault_linkman true 0", "set isdefault_linkman true 1",
                "addrow entry_bank", "addrow entry_bank", "set isdefault_bank true 1", "set isdefault_bank false 1", "show");
        assertTrue(out.contains("seq=1, isdefault_addresss=true"), out);
        // Checking contact row 1 unchecks row 0, while the address default in its own entry is
        // untouched.
        assertTrue(out.contains("seq=2, isdefault_linkman=true") && !out.contains("seq=1, isdefault_linkman=true"), out);
        // Checking and then unchecking bank row 1 leaves no bank default, since unchecking does
        // not pass the flag to another row.
        assertTrue(!out.contains("isdefault_bank=true"), out);
    }

    @Test
    void theChosenDivisionIsCopiedOnItsOwnRow() {
        String out = shell.run("open mscon_counterpart", "addrow entry_address", "addrow entry_address",
                "set addadmindivision 110101 1", "show", "set addadmindivision null 1", "show admindivisiondata");
        // Row 0 stays blank, so the copy only touches the row that was edited.
        assertTrue(out.contains("1: seq=2, addadmindivision=110101, admindivisiondata=110101"), out);
        assertTrue(out.contains("0: seq=1" + System.lineSeparator()), out);
        // Clearing the division also blanks the copied value.
        assertTrue(out.contains("[show] admindivisiondata = " + System.lineSeparator()), out);
    }
}
