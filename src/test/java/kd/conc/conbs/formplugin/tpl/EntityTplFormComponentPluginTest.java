package kd.conc.conbs.formplugin.tpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class EntityTplFormComponentPluginTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theComponentTabFollowsTheTypesSettingsAndIsSavedWithTheContract() {
        shell.run("insert bos_org number=O1 name=HeadOrg", "insert bos_user number=U1 name=Alice",
                "insert mscon_status id=1739036353116520448 number=DT-001 name=Drafting",
                "insert mscon_componentdefine number=CD1 name=Demo componententity=mscon_componentdemo status=C enable=true",
                "insert mscon_type number=T1 name=ServiceType status=C enable=true",
                "open mscon_type 100004", "addrow componententry", "set component 100003 0", "set isenablecomponent true 0",
                "addrow componententry_d", "set controlid root 0", "set controlpid 0 0", "set fieldkey mscon_componentdemo 0",
                "addrow componententry_d", "set controlid c1 1", "set controlpid root 1", "set fieldkey remark 1", "set ishidden true 1",
                "addrow componententry_d", "set controlid c2 2", "set controlpid root 2", "set fieldkey deliveryplace 2",
                "set fieldismustinput true 2", "set fieldshowname \"Place of delivery\" 2", "op save", "close",
                "open mscon_contract", "set billno HT-001", "set conttype 100004", "op save", "close");
        String out = shell.run("list mscon_contract", "click billlistap 100009", "op modify", "click componenttabap componenttab0",
                "show remark", "show deliveryplace").replace(System.lineSeparator(), "\n");
        assertTrue(out.contains("[form] mscon_componentdemo in componenttab0\n"), out);
        assertTrue(out.contains("[show] remark =  (hidden)\n> show deliveryplace\n[show] deliveryplace =  (required) (caption Place of delivery)"), out);
        out = shell.run("set deliveryplace Shanghai", "close", "op save", "query mscon_componentdemo");
        assertTrue(out.contains("id=100010, parentid=100009, parententityid=mscon_contract, deliveryplace=Shanghai"), out);
    }
}
