/*
 * Holds entity ids for contracts, performance plans, contract type, terms and model contracts,
 * plus ids from other modules such as supplier data, expense items, organisations and the
 * accounting system. Some values repeat the ENTITY_NAME or BILL_NAME constants of other classes in
 * this package, and each copy changes separately.
 */
package kd.conc.conbs.common.consts;

public class EntityConst {

        /**
         * The in and out performance plans each have a confirm-plan counterpart below,
         * MSCON_PERFORM_CONFIRM_PLAN_IN and _OUT, whose values use "performcfmplan".
         */
        public static final String MSCON_PERFORM_PLAN_OUT = "mscon_performplanout";
        public static final String MSCON_CONTRACT = "mscon_contract";
        public static final String MSCON_CATEGORY = "mscon_category";
        public static final String MSCON_PERFORM_PLAN_IN = "mscon_performplanin";
        public static final String MSCON_X_CONTRACT = "mscon_xcontract";
        /**
         * PBD_SUPPLIER_DATA, the two er_ ids, BOS_ORG, BD_ACCOUNT_BASE_CURRENCY and the two conbs_
         * ids lack the "mscon_" prefix that most values here carry.
         */
        public static final String PBD_SUPPLIER_DATA = "pbd_supplier_data";
        public static final String BASE_MSCON_STATUS = "mscon_status";
        public static final String MSCON_MODEL_CONTRACT = "mscon_modelcontract";
        public static final String MSCON_MODEL_CONTRACT_LAYOUT = "mscon_modelcontrac_layout";
        /**
         * MSCON_TYPE has the same text as ContractTypeConst.ENTITY_NAME.
         */
        public static final String MSCON_TYPE="mscon_type";
        public static final String MSCON_BIZ_MAPPING="mscon_bizmapping";
        public static final String MSCON_TERM="mscon_term";
        public static final String MSCON_CONTRACT_ES_SEARCH = "mscon_contractessearch";
        public static final String MSCON_TERM_MODEL_RECORD = "mscon_termmodelrecord";
        public static final String BASE_ER_BILL_TYPE = "er_billtype";
        public final static String BASE_ER_EXPENSE_ITEM_BILL = "er_expenseitembill";
        public static final String MSCON_PERFORM_CONFIRM_PLAN_IN = "mscon_performcfmplanin";
        public static final String MSCON_PERFORM_CONFIRM_PLAN_OUT = "mscon_performcfmplanout";
        public static final String BOS_ORG="bos_org";
        public static final String BD_ACCOUNT_BASE_CURRENCY = "bd_accountingsys_base";
        // 付款计划
        public static final String CONBS_PAY_NODE="conbs_paynode";
        //收款计划
        public static final String CONBS_RECV_NODE="conbs_recvnode";
        // 合同立项审批表
    public static final String MSCON_EXAMINERECORD = "mscon_examinerecord";
}
