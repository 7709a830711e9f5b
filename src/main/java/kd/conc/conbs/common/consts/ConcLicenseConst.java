/*
 * Holds three license group ids as boxed Long values and five application id strings. Compare the
 * ids with equals, not ==, because Long values this large are not shared from the Long cache.
 */
package kd.conc.conbs.common.consts;

public class ConcLicenseConst {
	/**
	 * 旧合同生命周期许可分组
	 */
    public static final Long CONC_OLD_CONTRACT_LICENSE_GROUP = 2285061196805891072L;
	/**
	 * 合同生命周期许可分组
	 */
	public static final Long CONC_LICENSE_GROUP_ID = 2432189728909640704L;
	/**
	 * 人事薪酬许可分组
	 */
	public static final Long HR_LICENSE_GROUP_ID = 2432229064791075840L;
	/**
	 * 采购云产品
	 */
	public static final String CONS_BIZAPPID = "4B5/JOPV/CGD";
	/**
	 * 合同管理基础版
	 */
	public static final String CONBS_BIZAPPID = "4B5/AQ5Y/RMX";
	/**
	 * 合同管理
	 */
	public static final String CONP_BIZAPPID = "4B5/OKHJM1ZX";
	/**
	 * 合同台账
	 */
	public static final String CONL_BIZAPPID = "4B5/Y94NHTN0";
	/**
	 * 合约规划
	 */
	public static final String CONACI_BIZAPPID = "5MTSP=B3JFD2";
}
