/*
 * Common fields of every inspect item: ids, name and number, group, warning level, tool and
 * keyword. Subclasses add tool-specific data. InspectSchemaHelper.fromJsonString picks the
 * subclass by tool, deserializes the other fields, then sets the tool and level itself.
 */
package kd.conc.conbs.common.pojo.inspect.item;

import kd.conc.conbs.common.pojo.inspect.InspectTool;
import kd.conc.conbs.common.pojo.inspect.WarningLevel;

/**
 * 审查项基类
 */
public class InspectItem {
    // 审查项id
    private Object id;
    // 审查方案分录中审查项的id
    private String itemId;
    // 审查项名称
    private String name;
    // 审查项编码
    private String number;
    // 分组编码
    private String groupNumber;
    // 分组名称
    private String groupName;
    // 风险等级
    private WarningLevel level;
    // 审查工具
    private InspectTool inspectTool;
    // 风险关键词
    private String keyword;

    /**
     * The item's id is an Object, while itemId, the id within the scheme's entry, is a String.
     */
    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Null when the stored level matched no WarningLevel during fromJsonString.
     */
    public WarningLevel getLevel() {
        return level;
    }

    public void setLevel(WarningLevel level) {
        this.level = level;
    }

    /**
     * Set by fromJsonString from the resolved tool, so it agrees with the subclass chosen there.
     */
    public InspectTool getInspectTool() {
        return inspectTool;
    }

    public void setInspectTool(InspectTool inspectTool) {
        this.inspectTool = inspectTool;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
