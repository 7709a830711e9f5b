/*
 * Holds the text settings of one inspection item (search rule, risk keyword, inspect rule,
 * business type and annotation position) plus a string map of privacy information. It is a mutable
 * bean whose setters store their arguments as given, without checks.
 */
package kd.conc.conbs.common.pojo.inspect.item;

import java.util.Map;

//points项对象
public class LLMInspectItem extends InspectItem {
    private String searchRule;// 搜索规则

    private String keyword;// 风险关键词

    private String inspectRule;// 审核规则

    private String bizType;// 业务类型

    private String position;// 批注位置

    private Map<String, String> privacyInfo;// 隐私信息

    public String getSearchRule() {
        return searchRule;
    }

    public void setSearchRule(String searchRule) {
        this.searchRule = searchRule;
    }

    public String getInspectRule() {
        return inspectRule;
    }

    public void setInspectRule(String inspectRule) {
        this.inspectRule = inspectRule;
    }

    public Map<String, String> getPrivacyInfo() {
        return privacyInfo;
    }

    /**
     * The map is kept by reference, so changes the caller makes to it afterwards show through
     * getPrivacyInfo.
     */
    public void setPrivacyInfo(Map<String, String> privacyInfo) {
        this.privacyInfo = privacyInfo;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Overrides the InspectItem accessor so the keyword lives in this class's own private field.
     */
    @Override
    public String getKeyword() {
        return keyword;
    }

    @Override
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

}
