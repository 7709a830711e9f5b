/*
 * Tells a framework agreement ("A") from a contract ("B"), each with a display name from
 * MultiLangEnumBridge; getName(String) turns a stored code into its label.
 */
package kd.conc.conbs.common.enums;

public enum  ContractPropEnum {

    /**
     * 框架协议
     */
    FRAMEAGREEMENT(new MultiLangEnumBridge("框架协议", "ContractPropEnum_0", "conc-conbs"), "A"),

    /**
     * 合同
     */
    CONTRACT(new MultiLangEnumBridge("合同", "ContractPropEnum_1", "conc-conbs"), "B");

    private MultiLangEnumBridge bridge;
    private String value;
    ContractPropEnum(MultiLangEnumBridge bridge, String value){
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
     * Checks every constant without stopping early and keeps the label of the matching code; with
     * distinct codes that is the single match, and null or unknown input gives null.
     */
    public static String getName(String value) {
        String name = null;
        for (ContractPropEnum status : ContractPropEnum.values()) {
            if(status.getValue().equals(value)){
                name = status.bridge.loadKDString();
            }
        }
        return name;
    }

}
