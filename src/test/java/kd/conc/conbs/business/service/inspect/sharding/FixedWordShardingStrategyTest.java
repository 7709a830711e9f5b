package kd.conc.conbs.business.service.inspect.sharding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.conc.conbs.ShellScript;

class FixedWordShardingStrategyTest {
    private final ShellScript shell = new ShellScript();
    private final FixedWordShardingStrategy strategy = new FixedWordShardingStrategy();

    private static List<String> texts(List<List<Map<String, Object>>> batches) {
        return batches.stream().flatMap(List::stream).map(p -> (String) p.get("text")).collect(Collectors.toList());
    }

    @Test
    void textIsCutAtTheWordCountWithoutSplittingParagraphsAndPageLinesAndControlCharactersGo() {
        String a = "a".repeat(1500);
        String b = "b".repeat(800);
        assertEquals(List.of(a, b), strategy.sharding(a + "\n" + b));
        assertEquals(List.of("one two three"), strategy.sharding(" one\u0007 two÷ FORMTEXTthree "));
        assertEquals(List.of("onetwo"), strategy.sharding("one\r\nPAGE 3 \\* MERGEFORMAT\r\ntwo"));
        shell.run("open mscon_paramconfig", "set examshardingwc 10", "click save", "close");
        assertEquals(List.of("abcdef", "ghijklmnopq", "rs"), strategy.sharding("abcdef\nghijklmnopq\nrs"));
    }

    @Test
    void paragraphsGoIntoParentsCutIntoChildPiecesAndRepeatedPiecesAreDropped() {
        shell.run("open mscon_paramconfig", "set examshardingwc 60", "set childchunksize 11", "click save", "close");
        List<List<Map<String, Object>>> batches = strategy.shardingParagraphs("abcdefghij\nabcdefghij\nPAGE 1 MERGEFORMAT\nxyz");
        assertEquals(List.of("abcdefghij", "xyz"), texts(batches));
        assertEquals(List.of(), strategy.shardingParagraphs(""));
    }
}
