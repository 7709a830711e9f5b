/*
 * Checks a contract file for edits to its red-line clauses by sending the file URL and the
 * expected clauses to a remote comparison service, then turns the JSON reply into one result entry
 * per clause. execute sets a passing default and calls clauseModifyInspect only when both clauses
 * and a URL are present; that method invokes the service and hands the reply to
 * parseClauseModifyInspectResponse. Each outcome is a map with "status" plus optional "msg" and
 * "data" keys. Clauses in the reply are matched to the input list by their "bookmark" value, and
 * on any failure buildErrorData gives every input clause an error entry.
 */
package kd.conc.conbs.business.service.inspect.executor;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.InspectFormHelper;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.InspectStatus;
import kd.conc.conbs.common.pojo.inspect.item.ClauseInspectItem;
import kd.conc.conbs.common.pojo.inspect.param.ClauseInspectParam;
import kd.conc.conbs.common.pojo.inspect.result.ClauseInspectResult;

public class ClauseInspectItemExecutor implements InspectItemExecutor<ClauseInspectItem, ClauseInspectParam> {

    private static final Log logger = LogFactory.getLog(ClauseInspectItemExecutor.class);

    /**
     * Status starts as success, so a null item returns a passing result with no message, and
     * inspectData is only read when item is non-null.
     */
    @Override
    public Result execute(ClauseInspectItem item, ClauseInspectParam inspectData) {
        ClauseInspectResult clauseInspectResult = new ClauseInspectResult();
        clauseInspectResult.setStatus(InspectStatus.SUCCESS.getStatus());
        if (item != null) {
            List<Map<String, String>> clauses = inspectData.getClauses();
            String url = inspectData.getUrl();

            // An empty clause list or empty URL is treated as a pass, with a message saying no
            // template or red-line clause is set.
            if (clauses != null && clauses.size() > 0 && StringUtils.isNotEmpty(url)) {
                Map<String, Object> result = clauseModifyInspect(url, clauses);
                // On the normal parse path "msg" is never put into the map, so msg becomes null
                // there; on error paths it holds the exception message or the service's
                // description.
                clauseInspectResult.setStatus((String) result.get("status"));
                clauseInspectResult.setMsg((String) result.get("msg"));
                clauseInspectResult.setClauses((List<Map<String, Object>>) result.get("data"));
            } else {
                clauseInspectResult.setMsg(ResManager.loadKDString("合同未引用范本，或范本中未设置红线条款，审查通过", "ClauseInspectItemExecutor_0", "conc-conbs", new Object[0]));
            }
        }
        return clauseInspectResult;
    }

    /**
     * 红线条款修改识别
     *
     * @param url         文件地址
     * @param clauseInfos 红线修订的条款信息
     * @return 红线条款修改识别结果
     */
    private Map<String, Object> clauseModifyInspect(String url, List<Map<String, String>> clauseInfos) {
        // The "success" default only reaches the caller through the else branch; the try branch
        // returns the parsed map directly.
        Map<String, Object> result = new HashMap<>();
        result.put("status", "success");
        // Repeats the guard in execute so the method does not depend on its caller having checked.
        if (StringUtils.isNotEmpty(url) && clauseInfos != null && clauseInfos.size() > 0) {
            try {
                // 记录入参
                logger.info("红线条款审查结果-入参：{" + url + "," + SerializationUtils.toJsonString(clauseInfos) + "}");

                // Calls getContractRedClauseAlter on OcrService in app "ai" of cloud "cvp",
                // passing the URL and the clause list serialized as a JSON string; the return
                // value is cast to String.
                String responseJson = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "getContractRedClauseAlter", new Object[]{url, JSON.toJSONString(clauseInfos)});
                logger.info("红线条款修改识别结果：" + responseJson);
                return parseClauseModifyInspectResponse(clauseInfos, responseJson);
            } catch (Exception e) {
                // 记录异常
                logger.error("调用红线条款比对服务异常", e);
                // The parse call sits inside the try, so exceptions thrown while reading the reply
                // also land here; the raw exception message goes to "msg" while each clause entry
                // gets the localized failure text.
                result.put("status", "error");
                result.put("msg", e.getMessage());
                String msg = ResManager.loadKDString("红线条款比对服务响应失败", "ClauseInspectItemExecutor_9", "conc-conbs", new Object[0]);
                // 构造错误结果
                result.put("data", buildErrorData(clauseInfos, msg, "error"));
                return result;
            }
        } else {
            String msg = ResManager.loadKDString("合同未引用范本，或范本中未设置红线条款，审查通过", "ClauseInspectItemExecutor_0", "conc-conbs", new Object[0]);
            result.put("msg", msg);
            return result;
        }
    }

    /**
     * 处理红线条款修改识别的结果
     *
     * @param clauseInfos  条款信息
     * @param responseJson 比对服务返回的数据
     * @return 解析后的审查结果
     */
    private Map<String, Object> parseClauseModifyInspectResponse(List<Map<String, String>> clauseInfos, String responseJson) {
        // Final status is "success" when the service reports no changed terms, "fail" when it
        // reports at least one, and "error" for a non-zero code or an empty reply.
        Map<String, Object> result = new HashMap<>();
        result.put("status", "success");
        if (StringUtils.isNotEmpty(responseJson)) {
            Map<String, Object> ocrResult = JSON.parseObject(responseJson, Map.class);
            Object code = ocrResult.get("errorCode");
            // The code must be an Integer equal to 0; a missing code, a string, or another numeric
            // type takes the error branch.
            if (code instanceof Integer && ((Integer) code).intValue() == 0) {
                List<Map<String, Object>> clauses = new ArrayList<>();
                result.put("data", clauses);

                List<String> modifyBookMarks = new ArrayList<>();
                // "data" is read as an object and must be present, since isEmpty is called on it
                // directly.
                Map<String, Object> fieldInfos = (Map<String, Object>) ocrResult.get("data");
                if (!fieldInfos.isEmpty()) {
                    List<Map<String, Object>> terms = (List<Map<String, Object>>) fieldInfos.get("terms");
                    // Each term is one clause the service found changed, so any term at all makes
                    // the overall status "fail".
                    if (terms != null && terms.size() > 0) {
                        result.put("status", "fail");
                        for (Map<String, Object> term : terms) {
                            String srcContent = (String) term.get("srcContent");
                            String trgContent = (String) term.get("trgContent");
                            List<String> contentStrList = new ArrayList<>();
                            List<Map<String, Object>> modifyDetails = (List<Map<String, Object>>) term.get("modifyDetail");
                            // curIndex is the 1-based position of the next character of trgContent
                            // not yet copied, while modifyBegin and modifyEnd act as 0-based,
                            // end-exclusive offsets. For example, "abcdef" with a replace at 2..4
                            // yields "ab", then "cd" marked in red, and curIndex becomes 5, so the
                            // tail is "ef".
                            int curIndex = 1;
                            if (trgContent != null && modifyDetails != null && modifyDetails.size() > 0) {
                                // Details are expected in ascending, non-overlapping order;
                                // modifyBegin and modifyEnd are unboxed, so both must be present
                                // in each detail.
                                for (Map<String, Object> modifyDetail : modifyDetails) {
                                    String modifyType = (String) modifyDetail.get("modifyType");
                                    String modifyTextBefore = (String) modifyDetail.get("modifyTextBefore");
                                    Integer modifyBegin = (Integer) modifyDetail.get("modifyBegin");
                                    Integer modifyEnd = (Integer) modifyDetail.get("modifyEnd");

                                    // Copies the unchanged, HTML-escaped text before this change;
                                    // it is skipped when modifyBegin lies before curIndex, for
                                    // example when the change overlaps the previous one.
                                    if (trgContent.length() >= modifyBegin.intValue() && modifyBegin.intValue() >= curIndex) {
                                        contentStrList.add(InspectFormHelper.escapeHtml(trgContent.substring(curIndex - 1, modifyBegin.intValue())));
                                    }
                                    String text = trgContent;
                                    // If the end offset is out of range or lies before the begin
                                    // offset, text falls back to the whole trgContent.
                                    if (trgContent.length() >= modifyEnd.intValue() && modifyEnd.intValue() >= modifyBegin.intValue()) {
                                        text = trgContent.substring(modifyBegin.intValue(), modifyEnd.intValue());
                                    }
                                    String dealText = "";
                                    // Replace and insert show the new text from trgContent
                                    // underlined in red; delete shows modifyTextBefore struck
                                    // through, because the removed text is not in trgContent.
                                    // Whitespace-only text stays plain, and an unknown modifyType
                                    // adds an empty string.
                                    if ("replace".equals(modifyType)) {
                                        //修改
                                        if (StringUtils.isNotEmpty(text.trim())) {
                                            dealText = "<font color = \"red\"><u>" + InspectFormHelper.escapeHtml(text) + "</u></font>";
                                        } else {
                                            dealText = text;
                                        }
                                    } else if ("delete".equals(modifyType)) {
                                        //删除
                                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(modifyTextBefore)) {
                                            dealText = "<font color = \"red\"><del>" + InspectFormHelper.escapeHtml(modifyTextBefore) + "</del></font>";
                                        } else {
                                            dealText = modifyTextBefore;
                                        }
                                    } else if ("insert".equals(modifyType)) {
                                        //插入
                                        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(text.trim())) {
                                            dealText = "<font color = \"red\"><u>" + InspectFormHelper.escapeHtml(text) + "</u></font>";
                                        } else {
                                            dealText = text;
                                        }
                                    }
                                    // Moves past this change so the next prefix, or the tail,
                                    // starts at 0-based offset modifyEnd.
                                    curIndex = modifyEnd + 1;
                                    contentStrList.add(dealText);
                                }
                                // Appends whatever text follows the last change, escaped.
                                if (curIndex <= trgContent.length()) {
                                    contentStrList.add(InspectFormHelper.escapeHtml(trgContent.substring(curIndex - 1)));
                                }
                            }
                            StringBuilder sb = new StringBuilder();
                            for (String s : contentStrList) {
                                sb.append(s);
                            }
                            // When nothing was assembled, for example because there were no
                            // details or trgContent was null, trgContent keeps the text the
                            // service returned.
                            if (StringUtils.isNotEmpty(sb.toString())) {
                                trgContent = sb.toString();
                            }
                            // The bookmark is recorded so the loop below skips this clause. The
                            // summary comes from the first input clause with the same bookmark and
                            // stays empty when none matches.
                            String bookmark = (String) term.get("bookmark");
                            String summary = "";
                            if (StringUtils.isNotEmpty(bookmark)) {
                                modifyBookMarks.add(bookmark);
                                Iterator<Map<String, String>> iterator = clauseInfos.iterator();
                                while (iterator.hasNext()) {
                                    Map<String, String> clauseInfo = iterator.next();
                                    String curBookMark = clauseInfo.get("bookmark");
                                    if (bookmark.equals(curBookMark)) {
                                        summary = clauseInfo.get("summary");
                                        break;
                                    }
                                }
                            }
                            String title = "";
                            if (StringUtils.isNotEmpty(summary)) {
                                // “%1$s”条款内容与范本红条不一致
                                title = ResManager.loadKDString("“%1$s”条款内容与范本红条不一致", "ClauseInspectItemExecutor_1", "conc-conbs", new Object[]{summary});
                            } else {
                                // 条款内容与范本红条不一致
                                title = ResManager.loadKDString("条款内容与范本红条不一致", "ClauseInspectItemExecutor_2", "conc-conbs", new Object[0]);
                            }
                            String explain = "";
                            if (StringUtils.isNotEmpty(summary)) {
                                // “%1$s”条款内容与范本红条不一致，改动内容如下：
                                explain = ResManager.loadKDString("“%1$s”条款内容与范本红条不一致，改动内容如下：", "ClauseInspectItemExecutor_3", "conc-conbs", new Object[]{summary});
                            } else {
                                // 条款内容与范本红条不一致，改动内容如下：
                                explain = ResManager.loadKDString("条款内容与范本红条不一致，改动内容如下：", "ClauseInspectItemExecutor_4", "conc-conbs", new Object[0]);
                            }
                            Map<String, Object> clause = new HashMap<>();
                            clause.put("title", title);
                            clause.put("explain", explain);
                            clause.put("status", "fail");
                            // positions holds the single bookmark, which may be null when the term
                            // had none.
                            clause.put("positions", Collections.singletonList(bookmark));
                            clause.put("srcContent", srcContent);
                            clause.put("trgContent", trgContent);
                            clauses.add(clause);
                        }
                    }
                }

                // Each input clause whose bookmark was not reported as changed becomes a passing
                // entry, with its own content as both source and target; when the reply's data has
                // no terms, every clause passes.
                for (Map<String, String> clauseInfo : clauseInfos) {
                    String bookmark = clauseInfo.get("bookmark");
                    String content = clauseInfo.get("content");
                    String summary = clauseInfo.get("summary");
                    if (!modifyBookMarks.contains(bookmark)) {
                        String title = "";
                        if (StringUtils.isNotEmpty(summary)) {
                            // “%1$s”条款内容与范本红条一致，审查通过
                            title = ResManager.loadKDString("“%1$s”条款内容与范本红条一致，审查通过", "ClauseInspectItemExecutor_5", "conc-conbs", new Object[]{summary});
                        } else {
                            // 条款内容与范本红条一致，审查通过
                            title = ResManager.loadKDString("条款内容与范本红条一致，审查通过", "ClauseInspectItemExecutor_6", "conc-conbs", new Object[0]);
                        }
                        String explain = "";
                        if (StringUtils.isNotEmpty(summary)) {
                            // “%1$s”条款内容与范本红条一致，无需处理。
                            explain = ResManager.loadKDString("“%1$s”条款内容与范本红条一致，无需处理。", "ClauseInspectItemExecutor_7", "conc-conbs", new Object[]{summary});
                        } else {
                            // 条款内容与范本红条一致，无需处理。
                            explain = ResManager.loadKDString("条款内容与范本红条一致，无需处理。", "ClauseInspectItemExecutor_8", "conc-conbs", new Object[0]);
                        }
                        Map<String, Object> clause = new HashMap<>();
                        clause.put("title", title);
                        clause.put("explain", explain);
                        clause.put("status", "success");
                        clause.put("positions", Collections.singletonList(bookmark));
                        clause.put("srcContent", content);
                        clause.put("trgContent", content);
                        clauses.add(clause);
                    }
                }
            } else {
                // For a non-zero code, the service's description serves both as the overall
                // message and as each clause's explanation.
                String description = (String) ocrResult.get("description");
                result.put("data", buildErrorData(clauseInfos, description, "error"));
                result.put("status", "error");
                result.put("msg", description);
                logger.error("红线条款修改审查失败：" + description);
            }
        } else {
            // An empty reply is treated like a failed call, so every clause gets an error entry.
            result.put("status", "error");
            String msg = ResManager.loadKDString("红线条款比对服务响应失败", "ClauseInspectItemExecutor_9", "conc-conbs", new Object[0]);
            result.put("msg", msg);
            result.put("data", buildErrorData(clauseInfos, msg, "error"));
        }
        return result;
    }

    /**
     * 构造错误结果
     *
     * @param clauseInfos 条款信息
     * @param msg         错误信息
     * @param status      结果状态
     * @return 条款审查结果
     */
    private List<Map<String, Object>> buildErrorData(List<Map<String, String>> clauseInfos, String msg, String status) {
        // Produces one entry per input clause, in input order, each carrying the bookmark but no
        // source or target content; every call shown passes "error" as status.
        List<Map<String, Object>> clauseResults = new ArrayList<>(clauseInfos.size());
        for (Map<String, String> clauseInfo : clauseInfos) {
            String bookmark = clauseInfo.get("bookmark");
            String summary = clauseInfo.get("summary");
            String title = "";
            if (StringUtils.isNotEmpty(summary)) {
                // “%1$s”条款内容与范本红条比对失败
                title = ResManager.loadKDString("“%1$s”条款内容与范本红条比对失败", "ClauseInspectItemExecutor_10", "conc-conbs", new Object[]{summary});
            } else {
                // 条款内容与范本红条比对失败
                title = ResManager.loadKDString("条款内容与范本红条比对失败", "ClauseInspectItemExecutor_11", "conc-conbs", new Object[0]);
            }
            Map<String, Object> clauseResult = new HashMap<>(4);
            clauseResult.put("title", title);
            clauseResult.put("explain", msg);
            clauseResult.put("status", status);
            clauseResult.put("positions", Collections.singletonList(bookmark));
            clauseResults.add(clauseResult);
        }
        return clauseResults;
    }
}
