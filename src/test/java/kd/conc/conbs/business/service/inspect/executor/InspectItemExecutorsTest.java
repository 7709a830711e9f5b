/*
 * Runs three inspect executors directly, with no event around them. The sensitive-word executor
 * scans the text line by line. The clause executor passes a contract with no red-line clauses and
 * otherwise asks the comparison service. The subject executor needs the bill it inspects to exist.
 */
package kd.conc.conbs.business.service.inspect.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;
import kd.conc.conbs.common.pojo.inspect.item.SubjectInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.ClauseInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.SensitiveInspectParam;
import kd.conc.conbs.common.pojo.inspect.param.SubjectInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.ClauseInspectResult;
import kd.conc.conbs.common.pojo.inspect.result.SensitiveInspectResult;

class InspectItemExecutorsTest {
    private final ShellScript shell = new ShellScript();

    /**
     * The param carries only content, which is all the sensitive-word executor reads here.
     */
    private static SensitiveInspectParam text(String content) {
        SensitiveInspectParam param = new SensitiveInspectParam("T");
        param.setContent(content);
        return param;
    }

    @Test
    void sensitiveWordsAreFoundParagraphByParagraphEachParagraphOnce() {
        SensitiveInspectItem item = new SensitiveInspectItem();
        item.setSensitiveWords(List.of("bribe", "gift"));
        SensitiveInspectResult hit = (SensitiveInspectResult) new SensitiveInspectItemExecutor()
                .execute(item, text("A bribe or a gift.\nNo issue here.\nAnother gift."));
        assertEquals("fail", hit.getStatus());
        // The first line holds both words but is reported once, under bribe. The clean middle line
        // is absent.
        assertEquals(List.of("bribe:1:A bribe or a gift.", "gift:1:Another gift."), hit.getParagraphs().stream()
                .map(p -> p.getSource() + ":" + p.getIndex() + ":" + p.getParagraph()).collect(Collectors.toList()));
        // Both words are reported, sorted because their order is not asserted.
        assertEquals(List.of("bribe", "gift"), hit.getSensitiveWords().stream().sorted().collect(Collectors.toList()));
        assertEquals("success", new SensitiveInspectItemExecutor().execute(item, text("Clean text.")).getStatus());
        Result empty = new SensitiveInspectItemExecutor().execute(item, text(""));
        // Empty content is an error, not a pass.
        assertEquals("error", empty.getStatus());
        assertEquals("文本内容为空，审查异常，请联系管理员调整审查方案。", empty.getMsg());
        // A null item is rejected before the content is read.
        assertEquals("审查参数异常。", new SensitiveInspectItemExecutor().execute(null, text("x")).getMsg());
    }

    @Test
    void aContractWithoutRedLineClausesPassesAndOneWithThemGetsTheComparisonServicesEmptyAnswerAsAnError() {
        ClauseInspectParam none = new ClauseInspectParam("T");
        // No url and no clauses, so the executor passes without calling the service.
        ClauseInspectResult pass = (ClauseInspectResult) new ClauseInspectItemExecutor().execute(new ClauseInspectItem(), none);
        assertEquals("success", pass.getStatus());
        assertEquals("合同未引用范本，或范本中未设置红线条款，审查通过", pass.getMsg());
        ClauseInspectParam some = new ClauseInspectParam("T");
        some.setUrl("/files/contract.docx");
        some.setClauses(List.of(Map.of("bookmark", "term_1", "content", "Penalty 5%")));
        // Running help marks how much was printed before, so only what the executor prints is
        // searched.
        String out = shell.run("help");
        Result asked = new ClauseInspectItemExecutor().execute(new ClauseInspectItem(), some);
        assertTrue(shell.printed().substring(out.length()).contains("getContractRedClauseAlter"), shell.printed());
        // The comparison service's empty answer turns into an error.
        assertEquals("error/红线条款比对服务响应失败", asked.getStatus() + "/" + asked.getMsg());
    }

    @Test
    void subjectsNeedTheirBillAndABillWithoutCompanyDataPasses() {
        SubjectInspectParam missing = new SubjectInspectParam("T");
        missing.setEntity("mscon_contract");
        // No bill with id 999 exists.
        missing.setBillId(999L);
        Result noBill = new SubjectInspectItemExecutor().execute(new SubjectInspectItem(), missing);
        assertEquals("error", noBill.getStatus());
        assertEquals("相对方所在的单据不存在。", noBill.getMsg());
        SubjectInspectParam noEntity = new SubjectInspectParam("T");
        noEntity.setBillId(1L);
        // A missing entity gives the same message as a missing bill.
        assertEquals("相对方所在的单据不存在。", new SubjectInspectItemExecutor().execute(new SubjectInspectItem(), noEntity).getMsg());
        shell.run("insert bos_org number=O1 name=Org1", "open mscon_contract", "set billname Purchase", "set org 100001", "op save");
        SubjectInspectParam saved = new SubjectInspectParam("T");
        saved.setEntity("mscon_contract");
        saved.setBillId(100002L);
        // The saved contract 100002 has no company data to check, so the subject item passes.
        assertEquals("success", new SubjectInspectItemExecutor().execute(new SubjectInspectItem(), saved).getStatus());
    }
}
