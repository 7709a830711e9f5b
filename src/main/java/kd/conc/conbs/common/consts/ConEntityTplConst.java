package kd.conc.conbs.common.consts;

/**
 * 变更流程 合同属性 拷贝，此处copy至原单据 再次添加变更单据号等信息  须保持 字段 编码一致
 */
public class ConEntityTplConst {

    /**
     * The class note says values are copied to the original bill by matching field codes. Each
     * value here must therefore equal the field key in the form exactly, or that field is not
     * copied.
     */
    public static final String BILL_NAME = "mscon_contract";

    /** 基础资料 及基础资料 组**/

    // 签约单位 基本 会签人
    public static final String ORG = "org"; // 基本资料 基本模型合同信息

    // 合同类型
    public static final String CON_TYPE = "conttype"; // 基础资料 基本模型合同信息

    // 合同形态 对应 业务金额 的类别  // 基础资料 基本模型合同信息
    public static final String CONT_FORM = "contform";

    // 关联合同
    public static final String RELATED_CONT = "relatedcont"; // 基础资料 基本模型合同信息

    // 自身位置
    public static final String SELF_POSITION = "selfposition"; // 基础资料 基本模型合同信息

    // 是否分供方提供
    public static final String IS_COMP_TAX_RATE = "iscomptaxrate"; // 基础资料 基本模型合同信息

    // 一般纳税人
    public static final String IS_TAX = "istax"; // 基础资料 基本模型合同信息

    // 表头税率信息
    public static final String TAX_RATE_ID = "taxrateid";
    public static final String TAX_RATE = "taxrate";


    // 合同总价
    public static final String TOTAL_AMOUNT = "totalamount";
    /**
     * The total amount keys come as a set of amount, tax, all and upper; the sign amount keys
     * below use the same four suffixes.
     */
    public static final String TOTAL_TAX_AMOUNT = "totaltaxamount";
    public static final String TOTAL_ALL_AMOUNT = "totalallamount";
    public static final String UPPER_TOTAL_ALL_AMOUNT = "uppertotalallamount";


    // 结算方式
    public static final String SETTLE_TYPE = "settletype"; // 基础资料 基本模型合同信息
    // 结算币种
    public static final String SETTLE_CURRENCY = "settlecurrency"; // 基础资料 基础币种
    // 查询汇率
    public static final String IS_PAY_RATE = "ispayrate"; // 基础资料 基本模型合同信息


    // 是否预览
    public static final String IS_REVIEW = "ispreview";
    // 主体部分金额
    public static final String MAIN_PART_AMOUNT = "mainpartamount";

    // 名称（姓名）
    public static final String USER = "user";
    // 部门
    public static final String DEPT = "dept";



    // 状态信息  //↓
        // 合同状态
        public static final String CON_STATUS = "contstatus";
        // 单据状态
        public static final String BILL_STATUS = "billstatus";
        // 变更状态
        public static final String CHANGE_STATUS = "changestatus";
    // ↑
    // 变更类型
    public static final String PER_ENTRY_CHANGE_TYPE = "perentrychangetype";

    // 框架合同
    public static final String MODEL_CONTRACT = "modelcontract";

    // 修订级别
    public static final String MODIF_LEVEL = "modiflevel";

    // 是否续签
    public static final String ISRENEW = "isrenew";
    // 第几次签订
    public static final String VERSION = "version";

    // 合同属性
    public static final String CON_PROP = "conmprop"; // 基础资料 合同属性

    // 单据生成方式
    public static final String BILL_CRE_TYPE = "billcretype"; // 基础资料 单据生成方式

    public static final String BIZ_TIME = "biztime";
    public static final String BIZ_TIME_BEGIN = "biztimebegin";
    public static final String BIZ_TIME_END = "biztimeend";

    // 签署方式
    public static final String SIGN_MODEL = "signmodel"; // 基础资料 签署方式


    public static final String LAST_UPDATE_USER = "lastupdateuser";//最后更新人
    public static final String LAST_UPDATE_TIME = "lastupdatetime";//最后更新时间

    public static final String PROJECT = "project"; // 基础资料 项目数据模型

    public static final String SETTLE_ORG = "settleorg";//结算单位


    // 签约金额
    public static final String SIGN_AMOUNT = "signamount";
    /**
     * These use the same four suffixes as the total amount keys above.
     */
    public static final String SIGN_TAX_AMOUNT = "signtaxamount";
    public static final String SIGN_ALL_AMOUNT = "signallamount";
    public static final String UPPER_SIGN_ALL_AMOUNT = "uppersignallamount";

    //变更源单据ID
    public static final String AMD_SOURCE_BILL_ID = "amdsourcebillid";

    /** 基础资料 业务伙伴 Parta展示**/
    public static final String PART_A = "parta"; // 基础资料 客户   //
    /**
     * Parties A to D each have a party key plus type and contact keys with the pa, pb, pc and pd
     * prefixes.
     */
    public static final String PA_TYPE = "patype";//客户分类
    public static final String PA_ACRM_LINK = "paacrmlink"; // acrm联系人


    /** 基础资料 业务伙伴 Partb展示**/
    public static final String PART_B = "partb"; // 客商资料 供应商    //
    public static final String PB_TYPE = "pbtype";//供应商分类
    public static final String PB_ACRM_LINK = "pbacrmlink"; // acrm联系人

    /** 基础资料 业务伙伴 Partc展示**/
    public static final String PART_C = "partc"; // 客商资料 供应商    //
    public static final String PC_TYPE = "pctype";//供应商分类
    public static final String PC_ACRM_LINK = "pcacrmlink"; // acrm联系人

    /** 基础资料 业务伙伴 Partd展示**/
    public static final String PART_D = "partd"; // 客商资料 供应商    //
    public static final String PD_TYPE = "pdtype";//供应商分类
    public static final String PD_ACRM_LINK = "pdacrmlink"; // acrm联系人


    /** 履约计划**/
    public static final String PERFORM_ENTRY = "performentry";

    /** 履约计划字段**/
    public static final String PERFORM_RATE = "performrate";
    /**
     * These are keys of the PERFORM_ENTRY rows, read per entry row rather than from the bill
     * header.
     */
    public static final String PERFORM_AMOUNT = "performamount";
    public static final String PERFORM_DATE = "performdate";
    public static final String DESCRIPTION = "description";
    public static final String PERFORM_STAGE_TYPE = "performstagetype";
    public static final String PERFORM_STAGE = "performstage";

    // 源合同分录ID
    public static final String AMD_PER_ENTRY_SRC_ID = "amdperentrysrcid";

    /** 合同附件 mscon_conattentry子表 合同附件**/
    public static final String ATT_ENTRY = "attentry";
    /** 合同附件 mscon_conattentry子表 合同附件子字段**/
    public static final String ATT_TYPE = "atttype";
    /**
     * These are keys inside ATT_ENTRY rows, not header fields.
     */
    public static final String ATTACHMENT = "attachment";
    public static final String ATTACH_NAME = "attachname";
    public static final String UPLOADER = "uploader";
    public static final  String UPLOAD_TIME = "uploadtime";


    public static final String IS_MAIN_CON = "ismain";//是否主合同

    /** 操作列表**/
    // 显示任务系列操作
    public static final String OP_SHOW_REVIEW_TASK = "showreviewtask";
    // 业务定稿提交
    public static final String OP_BIZ_FINALIZE = "bizfinalize";
    // 重新发起评审
    public static final String OP_NEW_REVIEW = "newreview";
    // 完成签订
    public static final String OP_SIGN_FINISH = "signfinish";
    // 推送履约
    public static final String OP_PUSH_PERFORM = "pushperform";

    //文件回推更新
    public static final String OP_UPDATE_FILE = "updatefile";

    // header 帮助组件
    /**
     * 正式合同单据编号
     */
    public  static final String HEAD_BILL_NAME = "billname";

    /**
     * 单据编号
     */
    public  static final String HEAD_BILL_NO = "billno";

    /**
     * 合同名称
     */
    public  static final String HEAD_CONTRACT_NAME = "contractname";

    /**
     *  部分甲方名称
     */
    public  static final String HEAD_PART_A_NAME = "partaname";

    /**
     * 部分乙方名称
     */
    public  static final String HEAD_PART_B_NAME = "partbname";

    /**
     * 部分丙方名称
     */
    public  static final String HEAD_PART_C_NAME = "partcname";

    /**
     * 部分丁方名称
     */
    public  static final String HEAD_PART_D_NAME = "partdname";

    /**
     * 授权组织范围
     */
    public  static final String ORG_SCOPE = "orgscope";

    /**
     * 授权组织范围下其他组织
     */
    public  static final String ORG_SCOPE_ENTRY = "orgscopeentry";

    /**
     * 授权组织
     */
    public  static final String APP_ORG = "apporg";
    /**
     * 组织名称
     */
    public  static final String APP_ORG_NAME = "apporgname";
    /** 包含下级**/
    public static final String INCLUDE_CHILDREN = "includechildren";

    /** 变更分录内的变更类型字段**/
    public static final String CHANGE_TYPE = "changetype";
    /**
     * 动态字段
     */
    public static final String DYN_FIELD_STR_TAG = "dynfieldstr_tag";
    /**
     * 动态字段前缀
     */
    public static final String PREFIX_DYN_ENTRY = "dynentry";

    /**
     * 关闭合同人
     */
    public static final String CON_CLOSER = "concloser";
    /**
     * 关闭原因
     */
    public static final String CON_CLOS_REASON = "closereason";
    /**
     * 关闭合同日期
     */
    public static final String CON_CLOSE_DATE = "conclosedate";




}
