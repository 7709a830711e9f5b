/*
 * Declares the three inspection steps, init, inspect and valid, that each take a business name and
 * an InspectSchema and return a Result. It also supplies a default wash that scrubs document text
 * before inspection. InspectServiceFactory picks which implementation is used.
 */
package kd.conc.conbs.business.service.inspect;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.conc.conbs.common.pojo.Result;
import kd.conc.conbs.common.pojo.inspect.InspectSchema;

/**
 *  检查服务的接口
 */
public interface InspectService {

    /**
     * 初始化
     */
    Result init(String businessName, InspectSchema schema);

    /**
     * 检查
     */
    Result inspect(String businessName, InspectSchema schema);

    /**
     * 校验
     */
    Result valid(String businessName, InspectSchema schema);

    /**
     * Returns a success Result with the text under the "content" key; null or empty input is
     * stored unchanged.
     */
    default Result wash(String content) {
        Result result = Result.success();
        // The replacements run in order. Page-field residue is cut first. Tabs and every
        // line-break form then become a single LF before other control characters are stripped, so
        // tabs survive as breaks instead of vanishing. Finally, backslashes become spaces.
        if (StringUtils.isNotEmpty(content)) {
            //第[<>PAGE\\MERGEFORMAT<>] 页 共[<>NUMPAGES\\MERGEFORMAT<>] 页
            content = content.replaceAll("PAGE.*MERGEFORMAT.*", "")
                    .replaceAll(ResManager.loadKDString("第.*PAGE.* MERGEFORMAT.*页 共.*NUMPAGES.*MERGEFORMAT.*页", "InspectHelper_33", "conc-conbs", new Object[]{}), "")
                    .replaceAll("\t", "\n")
                    .replaceAll("\r\n", "\n")
                    .replaceAll("\r", "\n")
                    .replaceAll("[\\p{Cntrl}&&[^\n]]", "")
                    .replaceAll("÷", "")
                    .replaceAll("FORMTEXT", "")
                    .replace('\\', ' ');

            //[%%sls modelparathead key="entryentity" filterproperty="campus" filterpropertyvalue="其他字段,1158463973228625920" %%]
            Pattern pattern = Pattern.compile("\\[%%.*?%%\\]", Pattern.DOTALL);
            // The pattern is non-greedy with DOTALL, so each [%% ... %%] placeholder is removed on
            // its own even across lines, and text between two placeholders is kept.
            Matcher matcher = pattern.matcher(content);
            content = matcher.replaceAll("");
        }
        result.put("content", content);
        return result;
    }

}
