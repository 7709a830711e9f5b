/*
 * Holds the bill id and header keys for contract change and change cancellation; BILL_NAME has the
 * same text as EntityConst.MSCON_X_CONTRACT.
 */
package kd.conc.conbs.common.consts;

/**
 * Extends ConEntityTplConst, so that class's static constants can also be referenced through this
 * class name.
 */
public class XContractConst extends ConEntityTplConst {

    //实体
    public static final String BILL_NAME = "mscon_xcontract";

    // 变更撤销状态
    public static final String HEAD_CHANGE_CANCEL_STATUS = "changecancelstatus";

    public static final String HEAD_CHANGE_CANCELER ="changecanceler";

    public static final String HEAD_CHANGE_CANCEL_DATE = "changecanceldate";

    public static final String HEAD_VALID_STATUS="validstatus";
    public static final String HEAD_CHANGE_BILL_NO="changebillno";
    public static final String HEAD_CHANGE_BILL_NAME="changebillname";
}
