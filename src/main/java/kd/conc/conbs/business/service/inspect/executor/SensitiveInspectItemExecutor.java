/*
 * Finds which paragraphs of a contract contain any configured sensitive word, and turns each hit
 * into a numbered risk point. find splits the text into line-based paragraphs and reports matches
 * for one word. execute gives each paragraph to the first word in list order that matches it, then
 * pairs words with their paragraphs by insertion order. The status is "fail" when any hit exists,
 * "success" when none does, and "error" when input is missing or empty.
 */
package kd.conc.conbs.business.service.inspect.executor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.OriginalParagraph;
import kd.conc.conbs.common.pojo.inspect.item.SensitiveInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.SensitiveInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.SensitiveInspectResult;

public class SensitiveInspectItemExecutor implements InspectItemExecutor<SensitiveInspectItem, SensitiveInspectParam> {

    @Override
    public Result execute(SensitiveInspectItem item, SensitiveInspectParam sensitiveInspectData) {
        SensitiveInspectResult operateResult = new SensitiveInspectResult();
        operateResult.setStatus("success");
        if (item != null && sensitiveInspectData != null) {
            String content = sensitiveInspectData.getContent();
            List<String> sensitiveWords = item.getSensitiveWords();
            List<String> allParagraph = new ArrayList<>(8);
            if (StringUtils.isNotEmpty(content) && sensitiveWords.size() != 0) {
                // keeps insertion order so paragraphs pair up with their source words
                Map<String, Integer> sourceIndexMap = new LinkedHashMap<>();
                Set<String> wordSet = new HashSet<>();
                // Paragraph indexes already claimed by an earlier word, so a paragraph yields at
                // most one risk point.
                Set<Integer> indexSet = new HashSet<>();
                // Example: words ["a","b"] with content "xa\nab\nyb". "a" claims paragraphs 1 and
                // 2, so a=2 and [xa, ab] are added. "b" matches 2 and 3, but 2 is taken, so b=1
                // and yb is added.
                for (String word : sensitiveWords) {
                    List<Map<String, Object>> locations = find(word, content);
                    for (Map<String, Object> positionInfo : locations) {
                        String w = (String) positionInfo.get("source");
                        int sentenceIndex = (Integer) positionInfo.get("index");
                        if (!indexSet.contains(sentenceIndex)) {
                            Integer index = sourceIndexMap.get(w);
                            if (index == null) {
                                index = 1;
                            } else {
                                index = index + 1;
                            }
                            sourceIndexMap.put(w, index);
                            indexSet.add(sentenceIndex);
                            allParagraph.add((String) positionInfo.get("paragraph"));
                        }
                        // Added for every match, even one whose paragraph was already claimed, so
                        // the word list can include words that own no risk point.
                        wordSet.add(word);
                    }
                }
                if (sourceIndexMap.size() > 0) {
                    List<OriginalParagraph> positionInfos = new ArrayList<>();
                    // The pairing holds because paragraphs were appended word by word in the same
                    // order the LinkedHashMap iterates. Each source therefore takes exactly its
                    // next num paragraphs.
                    Iterator<String> paragraphIterator = allParagraph.iterator();
                    for (Map.Entry<String, Integer> entry : sourceIndexMap.entrySet()) {
                        String source = entry.getKey();
                        Integer num = entry.getValue();
                        Integer i = 0;
                        while (i < num) {
                            OriginalParagraph paragraph = new OriginalParagraph();
                            //拼接风险点标识 - 风险点
                            String srcId = "risk_point_" + Uuid8.generateShortUuid().substring(0,6);
                            paragraph.setId(srcId);
                            paragraph.setIndex(i+1);
                            paragraph.setSource(source);
                            if (paragraphIterator.hasNext()) {
                                paragraph.setParagraph(paragraphIterator.next());
                            }
                            positionInfos.add(paragraph);
                            i++;
                        }
                    }
                    operateResult.setStatus("fail");
                    operateResult.setParagraphs(positionInfos);
                    operateResult.setSensitiveWords(new ArrayList<>(wordSet));
                }
                return operateResult;
            }
            else {
                operateResult.setStatus("error");
                operateResult.setMsg(ResManager.loadKDString("文本内容为空，审查异常，请联系管理员调整审查方案。", "SensitiveInspectItemExecutor_0", "conc-conbs", new Object[0]));
                return operateResult;
            }
        }
        else {
            operateResult.setStatus("error");
            operateResult.setMsg(ResManager.loadKDString("审查参数异常。", "SensitiveInspectItemExecutor_1", "conc-conbs", new Object[0]));
            return operateResult;
        }
    }

    private List<Map<String, Object>> find(String keyWords, String content) {
        List<Map<String, Object>> positions = new ArrayList<>();
        Set<String> keyWordsIndex = new HashSet<>();
        if (StringUtils.isNotEmpty(content) && StringUtils.isNotEmpty(keyWords)) {
            // 按回车符切割文本为段落
            String[] paragraphs = content.replaceAll("\n", "\r").split(Pattern.quote("\r"));
            int index = 0;
            for (String paragraph : paragraphs) {
                index++;
                // Each paragraph containing the word yields one entry carrying the word, its
                // 1-based index and the paragraph text.
                if (paragraph.contains(keyWords) && !keyWordsIndex.contains(keyWords + "_" + index)) {
                    Map<String, Object> positionInfo = new HashMap<>();
                    positionInfo.put("source", keyWords);
                    positionInfo.put("index", index);
                    positionInfo.put("paragraph", paragraph);
                    positions.add(positionInfo);
                }
            }
        }
        return positions;
    }
}
