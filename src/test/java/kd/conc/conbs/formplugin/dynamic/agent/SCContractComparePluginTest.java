/*
 * Opens the compare form before and after AgentSetup configures the agent. First it fails on the
 * missing baseurl parameter. Then the iframe gets a ticket login URL on the agent's address, and
 * its decoded redirect_url points at the compare page for the bill and file. Clicking the iframe
 * checks the posted page, and reopening in empty mode checks the shorter redirect.
 */
package kd.conc.conbs.formplugin.dynamic.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.AgentSetup;
import kd.conc.conbs.ShellScript;

class SCContractComparePluginTest {
    private static final String OPEN = "open mscon_sc_compare billno=100005 entityId=mscon_contract ";

    @Test
    void theComparePageShowsTheRedirectUrlWithTheTicketOrTheMissingAddress() {
        ShellScript shell = new ShellScript();
        String out = shell.run(OPEN + "mode=compare fileId=f1 fileVersion=1");
        assertTrue(out.contains("[failed] KDBizException: 合同智能体服务地址未配置，参数 key：baseurl。"), out);

        String agent = AgentSetup.agent(shell);
        out = shell.run(OPEN + "mode=compare fileId=f1 fileVersion=1");
        Matcher url = Pattern.compile("\\[iframe\\] iframeap shows (\\S+)").matcher(out);
        assertTrue(url.find(), out);
        assertTrue(url.group(1).matches(Pattern.quote(agent) + "/\\?ticket=\\w+&grant_type=authorization_ticket&iga_client_id=kd_smart_contract"
                + "&source_platform=\\w+&instanceAccountId=\\w+&redirect_url=.+"), url.group(1));
        // 13 is the length of "redirect_url=", so the substring is just the encoded target, which
        // the pattern above places last.
        String redirect = URLDecoder.decode(url.group(1).substring(url.group(1).indexOf("redirect_url=") + 13), StandardCharsets.UTF_8);
        assertTrue(redirect.startsWith(agent + "/aicontract/compare?mode=iframe&") && redirect.contains("bizBillId=100005")
                && redirect.contains("originalFileId=f1"), redirect);
        assertTrue(shell.run("click iframeap").contains("\"page\":\"/aicontract/compare\""));

        out = shell.run("close", OPEN + "mode=empty");
        // In empty mode the encoded redirect ends right after bizBillId, so no file parameters
        // follow. The newline is turned into the platform separator to match the shell output.
        assertTrue(out.contains("compare%3Fmode%3Diframe%26bizBillId%3D100005\n".replace("\n", System.lineSeparator())), out);
    }
}
