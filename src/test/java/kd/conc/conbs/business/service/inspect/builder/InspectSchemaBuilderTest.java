/*
 * Checks that the factory picks a builder by entity, and that the contract builder turns a
 * scheme's rows into items. An item with tool A becomes an LLMInspectItem, and the
 * SENSITIVE_WORDS_INSPECT number becomes a SensitiveInspectItem. Each item carries its group and
 * risk level. Another tool C item with no such number is left out.
 */
package kd.conc.conbs.business.service.inspect.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;
import kd.conc.conbs.common.pojo.inspect.InspectSchema;
import kd.conc.conbs.common.pojo.inspect.item.InspectItem;
import kd.conc.conbs.common.pojo.inspect.item.LLMInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;

class InspectSchemaBuilderTest {
    private final ShellScript shell = new ShellScript();

    @Test
    void theSchemesNamedRowsBecomeItemsByToolOrNumberWithTheirGroupAndLevel() {
        assertEquals(ContractInspectSchemaBuilder.class, InspectSchemaBuilderFactory.getInspectSchemaBuilder("mscon_contract").getClass());
        assertEquals(ReviewTaskInspectSchemaBuilder.class, InspectSchemaBuilderFactory.getInspectSchemaBuilder("mscon_reviewtask").getClass());
        assertEquals(OtherBillInspectSchemaBuilder.class, InspectSchemaBuilderFactory.getInspectSchemaBuilder("mscon_type").getClass());

        // The build call below names scheme 100006 and the saved contract 100010.
        shell.run("insert bos_org number=O1 name=Org1", "insert mscon_examineitemgroup number=G1 name=Terms",
                "insert mscon_examineitems number=P1 name=Penalty tool=A group=100002",
                "insert mscon_examineitems number=SENSITIVE_WORDS_INSPECT name=Words tool=C",
                "insert mscon_examineitems number=OTHER name=Other tool=C",
                "insert mscon_aiexaminescheme number=S1 name=Review entity=mscon_contract status=C examineentry.examineitem=100003;100004;100005 "
                        + "\"examineentry.examinerule=Check the penalty;bribe，gift,cash;x\" examineentry.searchrule=penalty;; examineentry.risklevel=B;C;A",
                "open mscon_contract", "set billname Purchase", "set org 100001", "op save");
        InspectSchema schema = InspectSchemaBuilderFactory.getInspectSchemaBuilder("mscon_contract")
                .build("The text.", "mscon_contract", 100010L, 100006L, Map.of("Alpha", "***"));
        assertEquals("Review", schema.getName());
        List<InspectItem> items = schema.getItems();
        // OTHER is dropped. Level B maps to middle and C to low. The item with no group reports
        // group number 0 and a null name.
        assertEquals(List.of("Penalty:G1:Terms:middle", "Words:0:null:low"), items.stream()
                .map(i -> i.getName() + ":" + i.getGroupNumber() + ":" + i.getGroupName() + ":" + i.getLevel().getValue()).collect(Collectors.toList()));
        LLMInspectItem llm = (LLMInspectItem) items.get(0);
        // The privacy map given to build reaches the model item unchanged.
        assertEquals("Check the penalty|penalty|{Alpha=***}", llm.getInspectRule() + "|" + llm.getSearchRule() + "|" + llm.getPrivacyInfo());
        // Words split on the full-width comma only, so the ASCII comma stays inside "gift,cash".
        assertEquals(List.of("bribe", "gift,cash"), ((SensitiveInspectItem) items.get(1)).getSensitiveWords());
    }
}
