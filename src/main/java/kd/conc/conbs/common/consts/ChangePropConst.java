package kd.conc.conbs.common.consts;

/**
 * 合同相关属性 （变更内容录入界面使用）
 */
public interface ChangePropConst {

    /**
     * 辅助容器
     */
    String ENTRY_ENTITY = "entity";

    /**
     * 源单分录主键
     */
    String ENTRY_SRCID = "srcid";

    /**
     * 分录工具栏
     */
    String ENTRY_BTN_TOOLBAR = "entry_toolbar";

    /**
     *  增加
     */
    String ENTRY_BTN_ADD = "btn_add";

    /**
     *  删减
     */
    String ENTRY_BTN_DELETE = "btn_delete";

    /**
     * 修改
     */
    String ENTRY_BTN_MODIFY = "btn_modify";

    /**
     * 变更类型
     */
    String ENTRY_CHANGETYPE = "changetype";

}
