/*
 * Keeps a contract's performance entry rows consistent with its total amount. Each row has an
 * amount and a percentage rate of totalallamount, and the ispayrate flag decides which one is
 * derived from the other. Rows whose change type marks them cancelled are left out of the totals
 * and out of rate recalculation. calcTailDiff moves the rounding remainder onto the last
 * non-cancelled row so that rates sum to 100 or amounts sum to the total. The amount scale comes
 * from the settlement currency through AmountHelper.
 */
package kd.conc.conbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.conc.conbs.common.enums.ChangeTypeEnum;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class PerformAmountHelper {

	/**
	 * The scale can be null, and the two-argument overload handles that case with a fallback.
	 */
	public static Integer getAmountScale(DynamicObject entity) {
		return AmountHelper.getAmountScale(entity.getDynamicObject("settlecurrency"));
	}

	public static int getAmountScale(DynamicObject entity, int defaultValue) {
		Integer scale = getAmountScale(entity);
		return scale == null ? defaultValue : scale;
	}


	/**
	 * 总金额、履约比例有修改，则重新计算所有的履约金额，履约比例
	 * @param entity
	 */
	public static void updatePerformEntryByTotalAllAmount(DynamicObject entity){
		// When ispayrate is true, amounts are derived from rates; otherwise, rates are derived
		// from amounts. The tail difference is then corrected only when the total is not blank.
		boolean isPayRate = entity.getBoolean("ispayrate");
		if (isPayRate) {
			calcAllPerformAmount(entity);
		} else {
			calcAllPerformRate(entity);
		}
		if (BigDecimalUtil.isNotBlank(entity.getBigDecimal("totalallamount"))) {
			calcTailDiff(entity);
		}
	}

	/**
	 * 按履约比例重新计算所有明细的履约金额
	 * @param entity
	 */
	public static void calcAllPerformAmount(DynamicObject entity) {
		BigDecimal totalAllAmount = entity.getBigDecimal("totalallamount");
		Integer scale = getAmountScale(entity);

		DynamicObjectCollection performEntry = entity.getDynamicObjectCollection("performentry");
		if (null == performEntry) {
			return;
		}
		// Every row is recomputed here, including cancelled ones. A total of 1000 and a rate of 30
		// at scale 2 give 300.00.
		for (DynamicObject row : performEntry) {
			row.set("performamount", calcPerformAmount(totalAllAmount, row.getBigDecimal("performrate"), scale));
		}

		if (BigDecimalUtil.isNotBlank(totalAllAmount)) {
			calcTailDiff(entity);
		}
	}

	/**
	 * 按履约金额重新计算未作废明细的履约比例
	 * @param entity
	 */
	public static void calcAllPerformRate(DynamicObject entity) {
		BigDecimal totalAllAmount = entity.getBigDecimal("totalallamount");

		DynamicObjectCollection performEntry = entity.getDynamicObjectCollection("performentry");

		if (null == performEntry) {
			return;
		}

		for (DynamicObject row : performEntry) {
			// Rows that ChangeTypeEnum reports as cancelled keep their existing rate.
			if (ChangeTypeEnum.isCancel(row.getString("perentrychangetype"))) {
				continue;
			}
			row.set("performrate", calcPerformRate(totalAllAmount, row.getBigDecimal("performamount")));
		}
	}

	/**
	 * Rebuilds the total by dividing the summed amounts by the summed rate taken as a fraction of
	 * 100. Amounts 300 and 200 with rates 30 and 20 give 500 / 0.50 = 1000 at the currency scale.
	 * Scale 10 is used when the currency gives none. A zero rate sum just rounds the plain amount
	 * sum. Rows of type "C" are excluded.
	 */
	public static void calcTotalAllAmountByPerformEntry(DynamicObject entity) {
		DynamicObjectCollection performEntry = entity.getDynamicObjectCollection("performentry");

		BigDecimal totalAllAmount = BigDecimal.ZERO;
		BigDecimal totalRate = BigDecimal.ZERO;

		if (null != performEntry) {
			for (DynamicObject row : performEntry) {
				// 明细行变更类型为作废时，明细计算结果不影响总金额
				if ("C".equals(row.getString("perentrychangetype"))) {
					continue;
				}
				totalAllAmount = totalAllAmount.add(BigDecimalUtil.getNotNull(row.getBigDecimal("performamount")));
				totalRate = totalRate.add(BigDecimalUtil.getNotNull(row.getBigDecimal("performrate")));
			}
		}
		int scale = getAmountScale(entity, 10);
		// 总履约比例
		if (BigDecimalUtil.isNotZero(totalRate)) {
			totalAllAmount = totalAllAmount.divide(BigDecimalUtil.div100(totalRate), scale, BigDecimalUtil.DEFAULT_ROUNDING);
		} else {
			totalAllAmount = totalAllAmount.setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
		}
		entity.set("totalallamount", totalAllAmount);
	}

	/**
	 * 计算明细中的履约比例
	 * @param totalAllAmount 总金额
	 * @param performAmount 本次履约金额
	 * @return 履约比例
	 */
	public static BigDecimal calcPerformRate(BigDecimal totalAllAmount, BigDecimal performAmount) {
		// The rate is amount × 100 / total at 2 decimals, so 300 of 1000 gives 30.00. A null
		// amount counts as zero. A total that BigDecimalUtil.isBlank reports as blank gives 0.
		if (BigDecimalUtil.isBlank(totalAllAmount)) {
			return BigDecimal.ZERO;
		}
		return BigDecimalUtil.x100(BigDecimalUtil.getNotNull(performAmount)).divide(totalAllAmount, 2, BigDecimalUtil.DEFAULT_ROUNDING);
	}

	/**
	 * 计算本次履约金额
	 * @param totalAllAmount
	 * @param performRate
	 * @param scale
	 * @return
	 */
	public static BigDecimal calcPerformAmount(BigDecimal totalAllAmount, BigDecimal performRate, Integer scale) {
		// A null total or a null rate gives 0. A null scale leaves the product unrounded.
		if (null == totalAllAmount || null == performRate) {
			return BigDecimal.ZERO;
		}
		BigDecimal performAmount = totalAllAmount.multiply(BigDecimalUtil.div100(performRate));
		if (null != scale) {
			performAmount = performAmount.setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
		}
		return performAmount;
	}

	/**
	 * 计算并修改尾差，不保存数据库
	 * @param entity
	 */
	public static int calcTailDiff(DynamicObject entity) {
		// The first pass sums the amounts and rates of non-cancelled rows, keeps those rows in
		// order, and notes the index of the last one in performEntry. That index is returned, or
		// -1 when there is no such row. performEntry must not be null here.
		DynamicObjectCollection performEntry = entity.getDynamicObjectCollection("performentry");

		List<DynamicObject> performRows = new ArrayList<>(16);
		BigDecimal totalRate = BigDecimal.ZERO;
		BigDecimal totalAmount = BigDecimal.ZERO;
		int lastIndex = -1;
		for (int i = 0; i < performEntry.size(); i++) {
			DynamicObject row =  performEntry.get(i);
			if ("C".equals(row.getString("perentrychangetype"))) {
				continue;
			}
			totalAmount = totalAmount.add(BigDecimalUtil.getNotNull(row.getBigDecimal("performamount")));
			totalRate = totalRate.add(BigDecimalUtil.getNotNull(row.getBigDecimal("performrate")));
			performRows.add(row);
			lastIndex = i;
		}
		if (performRows.isEmpty()) {
			return lastIndex;
		}
		BigDecimal notLastRowTotalRate = BigDecimal.ZERO;
		BigDecimal notLastRowTotalAmount = BigDecimal.ZERO;
		BigDecimal totalAllAmount = entity.getBigDecimal("totalallamount");
		for (int i = 0;  i< performRows.size(); i++) {
			DynamicObject performRow = performRows.get(i);
			// Only the last kept row is adjusted. Amount case: with a total of 10.00 and rates
			// 33.33, 33.33 and 33.34, the amounts 3.33 × 3 sum to 9.99, so the last amount becomes
			// 10.00 − 6.66 = 3.34. Rate case: amounts that match the total but rates of 33.33 × 3
			// make the last rate 100 − 66.66 = 33.34.
			if (i == performRows.size()-1 ) {
				// 计算金额尾差
				if(entity.getBoolean("ispayrate")
					&& BigDecimalUtil.equals(totalRate, BigDecimalUtil.HUNDRED)
					&& !BigDecimalUtil.equals(totalAmount, totalAllAmount)) {
					performRow.set("performamount", totalAllAmount.subtract(notLastRowTotalAmount));
				}
				// 计算比例尾差
				if (!entity.getBoolean("ispayrate") && !BigDecimalUtil.equals(totalRate, BigDecimalUtil.HUNDRED) && BigDecimalUtil.equals(totalAmount, totalAllAmount)) {
					performRow.set("performrate", BigDecimalUtil.HUNDRED.subtract(notLastRowTotalRate));
				}
			} else {
				// Accumulates the amounts and rates of every kept row before the last, counting
				// nulls as zero.
				notLastRowTotalAmount = notLastRowTotalAmount.add(BigDecimalUtil.getNotNull(performRow.getBigDecimal("performamount")));
				notLastRowTotalRate = notLastRowTotalRate.add(BigDecimalUtil.getNotNull(performRow.getBigDecimal("performrate")));
			}
		}
		return lastIndex;
	}
}
