/*
 * Maps change types (add, update, cancel) to the codes "A", "B" and "C", each with a display name
 * from MultiLangEnumBridge, and adds checks for the update and cancel codes that tolerate null.
 */
package kd.conc.conbs.common.enums;

public enum ChangeTypeEnum {

    /**
     * 新增
     */
    ADDNEW(new MultiLangEnumBridge("新增","ChangeTypeEnum_0","conc-conbs"),"A"),

    /**
     * 修改
     */
    UPDATE(new MultiLangEnumBridge("修改","ChangeTypeEnum_1","conc-conbs"),"B"),

    /**
     * 取消
     */
    CANCEL(new MultiLangEnumBridge("取消","ChangeTypeEnum_2","conc-conbs"),"C");

    private MultiLangEnumBridge bridge = null;
    private String value;
    ChangeTypeEnum(MultiLangEnumBridge bridge, String value){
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
     * Compares each constant's code against the argument, so a null or unknown code returns null
     * rather than failing.
     */
    public static String getName(String value){
        String name = null;
        for (ChangeTypeEnum type : ChangeTypeEnum.values()) {
            if(type.getValue().equals(value)){
                name = type.getName();
                break;
            }

        }
        return name;
    }

    /**
     * The constant's code is the receiver of equals, so a null changeType simply gives false;
     * isUpdate works the same way.
     */
    public static boolean isCancel(String changeType) {
        return CANCEL.getValue().equals(changeType);
    }

    public static boolean isUpdate(String changeType) {
        return UPDATE.getValue().equals(changeType);
    }

}
