/*
 * Maps each change status to a stored code string and a display name loaded through its
 * MultiLangEnumBridge; callers go from a stored code to a label with getName(String).
 */
package kd.conc.conbs.common.enums;

public enum ChangeStatusEnum {

    /**
     * 未变更
     */
    UNCHANGE(new MultiLangEnumBridge("未变更", "ChangeStatusEnum_0", "conc-conbs"), "A"),

    /**
     * 变更中
     */
    CHANGING(new MultiLangEnumBridge("变更中", "ChangeStatusEnum_1", "conc-conbs"), "B"),

    /**
     * 更正中
     * */
    REVISING(new MultiLangEnumBridge("更正中", "ChangeStatusEnum_2", "conc-conbs"), "B1"),

    /**
     * 已变更
     */
    CHANGED(new MultiLangEnumBridge("已变更", "ChangeStatusEnum_3", "conc-conbs"), "C");

    private MultiLangEnumBridge bridge = null;
    private String value;
    ChangeStatusEnum(MultiLangEnumBridge bridge, String value){
        this.bridge = bridge;
        this.value = value;
    }

    public String getName(){
        return this.bridge.loadKDString();
    }

    public String getValue(){
        return this.value;
    }

    /**
     * Scans the constants in declaration order and returns the name of the first whose code equals
     * the argument exactly, so "B" yields the CHANGING name and never REVISING's "B1"; an unknown
     * code yields null.
     */
    public static String getName(String value){
        String name = null;
        for (ChangeStatusEnum item : ChangeStatusEnum.values()) {
            if(value.equals(item.getValue())){
                name = item.getName();
                break;
            }
        }
        return name;
    }

}
