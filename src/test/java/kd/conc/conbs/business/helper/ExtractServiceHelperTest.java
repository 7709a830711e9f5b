/*
 * Drives ExtractServiceHelper through a scripted shell in two ways: creating an extraction task
 * for a saved contract, and reading bookmark values out of a generated Word file. The shell hands
 * out row ids in creation order, so the org becomes 100001 and the saved contract becomes 100002.
 */
package kd.conc.conbs.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.conc.conbs.Docx;
import kd.conc.conbs.ShellScript;
import kd.conc.conbs.common.pojo.extract.ExtractItem;

class ExtractServiceHelperTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void aTaskNeedsASchemeBeforeTheLicenceAndTheFileChecksStandBehindIt() {
        // The org saved here is 100001 and the contract is 100002, the bill id passed to
        // createExtractTask below.
        shell.run("insert bos_org number=O1 name=Org1", "open mscon_contract", "set billname Purchase", "set org 100001", "op save");
        // No extraction scheme exists yet, so the call stops at scheme matching and never reaches
        // the licence check or the file.
        Map<String, Object> noScheme = ExtractServiceHelper.createExtractTask("/x/missing.docx", "mscon_contract", 100002L, null);
        assertEquals("未匹配到智能提取方案。", noScheme.get("msg"));
        shell.run("insert mscon_aiextractscheme number=E1 name=Extract entity=mscon_contract method=C status=C");
        Map<String, Object> refused = ExtractServiceHelper.createExtractTask("/x/missing.docx", "mscon_contract", 100002L, null);
        // Once a scheme matches, the licence refusal ends the call. The whole map is compared, so
        // any extra key in the answer fails this line.
        assertEquals(Map.of("status", "error", "msg", "没有许可：user 0 group 2285061196805891072"), refused);
        // A refused task must leave no extraction record behind.
        String out = shell.run("query mscon_extractrecord");
        assertTrue(out.contains("0 rows"), out);
    }

    @Test
    void bookmarksGiveTheSchemeItemsTextsButNotPlaceholdersOrOtherElements(@TempDir Path dir) throws Exception {
        shell.run("insert mscon_vardata number=V01 name=Seller vartype=A", "insert mscon_vardata number=V02 name=Amount vartype=A",
                "insert mscon_vardata number=V03 name=Buyer vartype=A",
                "insert mscon_bizmapping number=M1 entity=mscon_contract entryentity.vardata=100001 entryentity.bizfieldnumber=contractname");
        // Each bookmark name ends in a variable number. V01 appears twice, V02 wraps only a
        // placeholder, V03 is not requested, and risk_point_1 is not a variable bookmark.
        Path docx = Docx.write(dir.resolve("c.docx"), "Text", "var_text_1_V01", " Alpha ", "var_text_2_V02", "${amount}",
                "var_text_3_V03", "Beta", "var_text_4_V01", "Gamma", "risk_point_1", "penalty");
        String url = kd.bos.host.Files.put("c.docx", Files.readAllBytes(docx));
        List<ExtractItem> items = List.of(new ExtractItem("V01", "Seller", "A"), new ExtractItem("V02", "Amount", "A"));
        Map<String, Object> result = ExtractServiceHelper.bookMarkExtract("mscon_contract", url, items);
        Map<String, List<Object>> head = (Map<String, List<Object>>) result.get("extract_head");
        // Both V01 texts are collected and trimmed, so " Alpha " comes back as "Alpha". They are
        // sorted because their order is not asserted.
        assertEquals(Map.of("V01", List.of("Alpha", "Gamma")), Map.of("V01", head.get("V01").stream().sorted().toList()));
        // V02 yields nothing because its only text is a placeholder, and V03 was never asked for.
        assertEquals(1, head.size());
        // A url with no file behind it gives an empty head instead of an error.
        assertEquals(Map.of("extract_head", Map.of()), ExtractServiceHelper.bookMarkExtract("mscon_contract", "/none/c.docx", items));
    }
}
