package kd.conc.conbs.common.consts;

/**
 * 上游单据基础模板
 */
public class SrcBillTplConst {

    //单据状态
    public static final String BILLSTATUS = "billstatus";
    //单据编号
    public static final String BILLNO = "billno";
    //大版本号
    public static final String VERSION = "version";
    //小版本号
    public static final String SUBVERSION = "subversion";
    //有效状态
    public static final String VALIDSTATUS = "validstatus";
    //变更状态
    public static final String CHANGESTATUS = "changestatus";
    //变更人
    public static final String CHANGER = "changer";
    //变更时间
    public static final String CHANGEDATE = "changedate";

}
