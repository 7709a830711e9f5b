/*
 * Splits document text into chunks, and each method reads its size limits from
 * ParamSettingsInfoHelper.getInspectParams, falling back to defaults. All three methods turn line
 * breaks into paragraph splits, strip control characters, "÷", "FORMTEXT" and backslashes, and
 * drop or blank lines matching the PAGE ... MERGEFORMAT pattern. shardingParagraphs groups
 * paragraphs into parent blocks and cuts each block into fixed-length child pieces through
 * splitToChildShard. It drops repeated pieces and packs the rest into batches capped by serialized
 * JSON length. sharding joins paragraphs into plain strings, and shardingEmbeddingParagraphs packs
 * one map per paragraph.
 */
package kd.conc.conbs.business.service.inspect.sharding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.conc.conbs.business.helper.ParamSettingsInfoHelper;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 定字分片处理策略
 *
 */
public class FixedWordShardingStrategy implements ContentShardingStrategy {
    private static final Log log = LogFactory.getLog(FixedWordShardingStrategy.class);

        @Override
        public List<List<Map<String, Object>>> shardingParagraphs(String content) {
            List<List<Map<String, Object>>> shardings = new ArrayList<>();
            if (StringUtils.isEmpty(content)) {
                return shardings;
            }

            // Every \n is converted to \r first, so both line-break styles split the same way. A
            // \r\n pair yields an empty element, which the loop skips.
            String[] paragraphs = content.replaceAll("\n", "\r").split(Pattern.quote("\r"));
            Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
            // examshardingwc serves as both the batch limit and the parent block size, so by
            // default both are 2000, with 500-character children.
            Integer batchCount = (Integer) inspectParams.get("examshardingwc");
            Integer childChunkSize = (Integer) inspectParams.get("childchunksize");
            Integer parentChunkSize = (Integer) inspectParams.get("examshardingwc"); // 父块长度与传入的batchCount保持一致

            // getInspectParams返回Map<String, Object>，若key不存在会返回null，需校验空值
            if (batchCount == null || batchCount <= 0) {
                batchCount = 2000;
            }
            if (childChunkSize == null || childChunkSize <= 0) {
                childChunkSize = 500;
            }
            if (parentChunkSize == null || parentChunkSize <= 0) {
                parentChunkSize = 2000;
            }

            // 父块与子块的最大长度
            final int parentMaxLen = parentChunkSize;
            final int childMaxLen = childChunkSize;

            // Lines starting with PAGE and containing MERGEFORMAT are skipped entirely here,
            // rather than blanked as in the other two methods.
            Pattern pagePattern = Pattern.compile("^PAGE\\s+.*MERGEFORMAT");
            // oneBatch and childTextSet persist across all parent blocks. A batch can therefore
            // mix children of several blocks, and a child identical to any earlier one in the
            // document is skipped.
            List<Map<String, Object>> oneBatch = new ArrayList<>();
            // 父块缓存（暂存当前父块的文本）
            StringBuilder parentBuffer = new StringBuilder();
            // 去重用的子块集合（存放已生成的子块文本，避免重复）
            Set<String> childTextSet = new HashSet<>();

            // Example with the defaults: a 1900-character buffer followed by a 200-character
            // paragraph exceeds 2000. The buffer is cut into children at 0-500, 500-1000,
            // 1000-1500 and 1500-1900, and the new paragraph starts the next buffer. A single
            // paragraph longer than the limit enters the empty buffer whole and is cut when the
            // next paragraph arrives or at the end.
            for (String s : paragraphs) {
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                // Trimming happens before the size check, so surrounding spaces never count toward
                // the parent limit. Tabs survive the control-character removal.
                String paragraph = s.trim()
                        .replaceAll("[\\p{Cntrl}&&[^\n\r\t]]", "")
                        .replace("÷", "")
                        .replace("FORMTEXT", "")
                        .replace('\\', ' ');

                if (pagePattern.matcher(paragraph).find()) {
                    continue;
                }

                // 检查当前父块加上新段落后是否超过最大父块长度
                if (parentBuffer.length() + paragraph.length() > parentMaxLen) {
                    // 1. 将缓存的父块按儿童块规则分片，并去重、加入分片
                    splitToChildShard(parentBuffer.toString(), childMaxLen, oneBatch, shardings, batchCount, childTextSet);
                    // 2. 重置缓存
                    parentBuffer.setLength(0);
                }

                // 将当前段落加入父块缓存
                parentBuffer.append(paragraph).append("\n");
            }

            // 处理最后一批缓存的父块
            if (parentBuffer.length() > 0) {
                // Flushing the last buffer before closing the batch keeps its children after all
                // earlier ones.
                splitToChildShard(parentBuffer.toString(), childMaxLen, oneBatch, shardings, batchCount, childTextSet);
            }

            // 收尾：如果最后一个批次还有内容未添加，加入分片列表
            if (!oneBatch.isEmpty()) {
                shardings.add(oneBatch);
            }

            log.info("分片数量：" + shardings.size());
            log.info("分片总长度：" + SerializationUtils.toJsonString(shardings).length());
            return shardings;
        }

        @Override
    public List<String> sharding(String content) {
        // Paragraphs are concatenated without separators, and a new string is started when the
        // next paragraph would push the current one past batchCount. A blanked header line adds
        // nothing but still runs that check. The closing add fires on the last split element,
        // which is non-empty because String.split drops trailing empty strings.
        List<String> shardings = new ArrayList<>();
        if (StringUtils.isNotEmpty(content)) {
            String[] paragraphs = content.replaceAll("\n", "\r").split(Pattern.quote("\r"));
            Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
            Integer batchCount = (Integer) inspectParams.get("examshardingwc");

            // 校验空值：getInspectParams返回Map<String, Object>，无对应key时值为null
            if (batchCount == null || batchCount <= 0) {
                batchCount = 2000;
            }

            Pattern pattern = Pattern.compile("^PAGE\\s+.*MERGEFORMAT");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < paragraphs.length; i++) {
                String paragraph = paragraphs[i];
                if (StringUtils.isNotEmpty(paragraph)) {
                    paragraph = paragraph.trim();
                    paragraph = paragraph.replaceAll("[\\p{Cntrl}&&[^\n\r\t]]", "")
                            .replaceAll("÷", "")
                            .replaceAll("FORMTEXT", "")
                            .replace('\\', ' ');
                    // 清理页眉和页脚
                    if (pattern.matcher(paragraph).find()) {
                        paragraph = "";
                    }
                    if (paragraph.length() + sb.length() > batchCount) {
                        shardings.add(sb.toString());
                        sb = new StringBuilder();
                    }
                    sb.append(paragraph);
                    if (i == paragraphs.length - 1) {
                        shardings.add(sb.toString());
                    }
                }
            }
        }
        log.info("分片长度：" + shardings.size());
        return shardings;
    }

    @Override
    public List<List<Map<String, Object>>> shardingEmbeddingParagraphs(String content) {
        // Each paragraph becomes its own map with a random 12-character id, so ids differ between
        // calls for the same text, and header lines are kept with empty text. A batch is closed
        // when its JSON length plus the new map's JSON length would exceed batchCount, so the
        // limit counts quotes, keys and ids, not only text.
        List<List<Map<String, Object>>> shardings = new ArrayList<>();
        if (StringUtils.isNotEmpty(content)) {
            String[] paragraphs = content.replaceAll("\n", "\r").split(Pattern.quote("\r"));

            Map<String, Object> inspectParams = ParamSettingsInfoHelper.getInspectParams();
            Integer batchCount = (Integer) inspectParams.get("examshardingwc");

            // 校验空值：getInspectParams返回Map<String, Object>，无对应key时值为null
            if (batchCount == null || batchCount <= 0) {
                batchCount = 2000;
            }

            List<Map<String, Object>> oneBatch = new ArrayList<>();
            Pattern pattern = Pattern.compile("^PAGE\\s+.*MERGEFORMAT");
            for (int i = 0; i < paragraphs.length; i++) {
                String paragraph = paragraphs[i];
                if (StringUtils.isNotEmpty(paragraph) && StringUtils.isNotEmpty(paragraph)) {
                    paragraph = paragraph.trim();
                    paragraph = paragraph.replaceAll("[\\p{Cntrl}&&[^\n\r\t]]", "")
                            .replaceAll("÷", "")
                            .replaceAll("FORMTEXT", "")
                            .replace('\\', ' ');
                    // 清理页眉和页脚
                    if (pattern.matcher(paragraph).find()) {
                        paragraph = "";
                    }
                    Map<String, Object> sharding = new HashMap<>();
                    sharding.put("text", paragraph);
                    sharding.put("id", RandomStringUtils.randomAlphanumeric(12));
                    if (SerializationUtils.toJsonString(oneBatch).length() + SerializationUtils.toJsonString(sharding).length() > batchCount) {
                        shardings.add(oneBatch);
                        oneBatch = new ArrayList<>();
                    }
                    oneBatch.add(sharding);
                    if (i == paragraphs.length - 1) {
                        shardings.add(oneBatch);
                    }
                }
            }
        }
        log.info("分片长度：" + shardings.size());
        log.info("分片字段：" + SerializationUtils.toJsonString(shardings).length());
        return shardings;
    }

    /**
     * 父块按儿童块规则分片，去重后加入分片列表
     * @param parentText 父块文本
     * @param childMaxLen 儿童块最大长度
     * @param oneBatch 批次暂存列表
     * @param shardings 分片结果列表
     * @param batchCount 批次最大长度
     * @param childTextSet 子块去重集合
     */
    private void splitToChildShard(
            String parentText,
            int childMaxLen,
            List<Map<String, Object>> oneBatch,
            List<List<Map<String, Object>>> shardings,
            int batchCount,
            Set<String> childTextSet) {
        // 按儿童块最大长度拆分父块
        int start = 0;
        // Cuts by character position, not at word or sentence boundaries, so a child may end
        // mid-word. With childMaxLen 500, a 1250-character block gives pieces at 0-500, 500-1000
        // and 1000-1250, and each is trimmed before the empty and duplicate checks.
        while (start < parentText.length()) {
            int end = Math.min(start + childMaxLen, parentText.length());
            String childText = parentText.substring(start, end).trim();

            // 过滤空块（避免空文本作为儿童块）
            if (StringUtils.isEmpty(childText)) {
                start = end; // 跳过空块，移动到下一个位置
                continue;
            }

            // 去重检查（确保同一个儿童块不被重复加入）
            if (childTextSet.contains(childText)) {
                start = end; // 重复块，跳过
                continue;
            }

            // 记录去重信息
            childTextSet.add(childText);

            // 构建儿童块分片（单段落）
            Map<String, Object> sharding = new HashMap<>();
            // ids are random rather than derived from the text, so they change on every call.
            sharding.put("id", RandomStringUtils.randomAlphanumeric(12));
            sharding.put("text", childText);

            // 若当前批次加上新分片后超过最大批次长度，先保存当前批次
            if (SerializationUtils.toJsonString(oneBatch).length() + SerializationUtils.toJsonString(sharding).length() > batchCount) {
                // The batch is copied before clear because oneBatch is the caller's list and keeps
                // being reused. Storing it directly would leave the saved batch empty after the
                // clear.
                shardings.add(new ArrayList<>(oneBatch));
                oneBatch.clear();
            }

            // 将新分片加入批次
            oneBatch.add(sharding);

            // 移动到下一个拆分位置
            start = end;
        }
    }

}
