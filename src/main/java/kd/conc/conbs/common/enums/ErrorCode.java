/*
 * Catalogues inspection error codes "50001" to "50006", each paired with a message from
 * MultiLangEnumBridge; getCode and getMsg supply the code and the message text.
 */
package kd.conc.conbs.common.enums;

public enum ErrorCode {

    /**
     * 启动审查失败，存在运行中的审查任务。
     */
    HAS_RUNNING_INSPECT_TASK("50001",new MultiLangEnumBridge("启动审查失败，存在运行中的审查任务。","ErrorCode_0","conc-conbs")),

    /**
     * 系统异常，请联系管理员。
     */
    SYSTEM_EXCEPTION("50002",new MultiLangEnumBridge("系统异常，请联系管理员。","ErrorCode_1","conc-conbs")),

    /**
     * 启动审查失败，未匹配到审查方案。
     */
    NOT_MATCH_INSPECT_SCHEMA("50003",new MultiLangEnumBridge("启动审查失败，未匹配到审查方案。","ErrorCode_2","conc-conbs")),

    /**
     * 启动审查失败，审查服务不可用。
     */
    NOT_FOUND_INSPECT_SERVICE("50004",new MultiLangEnumBridge("启动审查失败，审查服务不可用。","ErrorCode_3","conc-conbs")),

    /**
     * 启动审查失败，审查服务入参异常。
     */
    INSPECT_PARAMETER_ERROR("50005",new MultiLangEnumBridge("启动审查失败，审查服务入参异常。","ErrorCode_4","conc-conbs")),
    /**
     * 构造审查方案异常。
     */
    BUILD_INSPECT_SCHEMA_ERROR("50006",new MultiLangEnumBridge("构造审查方案异常。","ErrorCode_5","conc-conbs"));
    /**
     * Not final, because setCode can replace it.
     */
    private String code;
    private MultiLangEnumBridge bridge = null;
    ErrorCode(String code, MultiLangEnumBridge bridge){
        this.code = code;
        this.bridge = bridge;
    }

    public String getCode(){
        return this.code;
    }
    /**
     * Changes the code on the shared constant, so every later getCode on that constant, anywhere
     * in the program, returns the new value.
     */
    public void setCode(String code){
        this.code = code;
    }
    /**
     * Loads the message through the bridge at each call.
     */
    public String getMsg(){
        return this.bridge.loadKDString();
    }
}
