/*
 * Checks that at most one enabled pick mapping may exist per picksource. This holds whether two
 * mappings of a source are enabled in one batch or one is enabled after another is already on.
 */
package kd.conc.conbs.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class PickMappingEnableValidatorTest {
    private static final String TWICE = "相同“提取字段来源”，只允许存在一条“可用”状态的数据。";
    private final ShellScript shell = new ShellScript();

    @Test
    void enablingTwoOfOneSourceTogetherOrAfterAnotherIsRefused() {
        shell.run("insert mscon_pickmapping number=P1 name=A1 picksource=A enable=false",
                "insert mscon_pickmapping number=P2 name=A2 picksource=A enable=false",
                "insert mscon_pickmapping number=P3 name=B1 picksource=B enable=false",
                "list mscon_pickmapping", "click billlistap 100001", "click billlistap 100002", "click billlistap 100003");
        String batch = shell.run("op enable");
        // Splitting on TWICE into three parts means the message appears exactly twice. Neither A
        // mapping is enabled, while P3 of source B is.
        assertTrue(batch.split(TWICE, -1).length == 3, batch);
        String enabled = shell.run("query mscon_pickmapping enable=true");
        assertTrue(enabled.contains(": 1 rows") && enabled.contains("number=P3"), enabled);
        shell.run("click billlistap 100001", "click billlistap 100003");
        assertTrue(shell.run("op enable").contains("enable succeeded"));
        // With P1 already enabled, enabling P2 of the same source is refused.
        shell.run("click billlistap 100001", "click billlistap 100002");
        assertTrue(shell.run("op enable").contains(TWICE));
        assertTrue(shell.run("query mscon_pickmapping enable=true picksource=A").contains(": 1 rows"));
    }
}
