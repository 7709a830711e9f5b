/*
 * Saves parameters on mscon_paramconfig and checks them through ParamSettingsInfoHelper. A save
 * keeps a single mscon_configinfo record and drops the app cache entry mscon_param. Reopening the
 * form shows the saved values again. refresh reloads the stored record, and when nothing has been
 * saved it leaves the screen as it is.
 */
package kd.conc.conbs.formplugin.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.BusinessAppCache;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;

class ParamConfigPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void savedParametersAreWhatTheHelperReadsAndWhatTheScreenShowsAgain() {
        // A stale cache entry is planted before saving so the test can prove that the save drops
        // it.
        BusinessAppCache.get("mscon").put("mscon_param", Collections.singletonMap("old", "value"));
        // The entry row adds a custom parameter by name and value.
        shell.run("open mscon_paramconfig", "set examshardingwc 3000", "set inspectsearchmethod B", "set embeddingnumber 12",
                "addrow entryentity", "set parmname llm.request.rate 0", "set parmvalue 5 0", "click save", "close");
        Map<String, Object> inspect = ParamSettingsInfoHelper.getInspectParams();
        assertEquals(3000, inspect.get("examshardingwc"));
        // The inspectsearchmethod field is read back under the key searchmethod.
        assertEquals("B", inspect.get("searchmethod"));
        // The embedding number 12 comes back as "aikm_12".
        assertEquals("aikm_12", ParamSettingsInfoHelper.getEmbeddingNumber());
        // Custom parameters come back as strings, so 5 is "5".
        assertEquals("5", ParamSettingsInfoHelper.getCustomParameter("llm.request.rate"));
        assertNull(BusinessAppCache.get("mscon").get("mscon_param", Map.class));
        String out = shell.run("open mscon_paramconfig", "show");
        assertTrue(out.contains("examshardingwc = 3000") && out.contains("parmname=llm.request.rate, parmvalue=5"), out);
    }

    @Test
    void aSecondSaveOverwritesRowZeroAndRefreshReadsItBack() {
        // Two saves with different confidence values.
        shell.run("open mscon_paramconfig", "set confidence 70", "click save", "set confidence 80", "click save");
        String stored = shell.run("query mscon_configinfo");
        // The second save overwrites the same record, leaving one row that holds 80.
        assertTrue(stored.contains("1 rows") && stored.contains("\"confidence\":80"), stored);
        String out = shell.run("set confidence 50", "click refresh", "show confidence");
        // refresh discards the unsaved 50 and reloads the stored 80.
        assertTrue(out.contains("[success] 刷新成功") && out.contains("confidence = 80"), out);
    }

    @Test
    void refreshWithNothingSavedLeavesTheScreenAsItIs() {
        // With no stored record, refresh keeps the unsaved 70 on screen.
        String out = shell.run("open mscon_paramconfig", "set confidence 70", "click refresh", "show confidence");
        assertTrue(out.contains("confidence = 70"), out);
    }
}
