/*
 * Computes the prices and amounts of one priced line from quantity, price, tax rate, discount and
 * exchange rate, and also writes each result into a key-value map. A caller sets the inputs, then
 * calls calc(), which runs three steps in a fixed order: the price layer, then the tax or non-tax
 * amount layer, then the local-currency layer. Each step reads fields written by the step before
 * it, so the order cannot change. Results stay in the fields and are also stored in amountMap
 * under keys supplied by propertyKey.
 */
package kd.conc.conbs.business.service.amountcalc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.conc.conbs.common.enums.DiscountTypeEnum;
import kd.conc.conbs.common.utils.BigDecimalUtil;

public class AmountInfo {
	
	/**
	 * Selects the input side: when true, priceAndTax is the given price and price is derived from
	 * it; when false, the reverse.
	 */
	private boolean isTax = true;
	private BigDecimal qty = BigDecimal.ZERO;
	private BigDecimal price = BigDecimal.ZERO;
	private BigDecimal priceAndTax = BigDecimal.ZERO;
	private BigDecimal taxRate = BigDecimal.ZERO;
	private String discountType = "";
	private BigDecimal discountRate = BigDecimal.ZERO;
	/**
	 * Settlement amount, settlement price and currency amount precisions all default to 10 decimal
	 * places until a caller sets them.
	 */
	private int settleAmtPrecision = 10;
	private int settlePricePrecision = 10;
	private int currencyAmtPrecision = 10;
	private BigDecimal exChangeRate = BigDecimal.ZERO;
	// true-间接汇率 false-直接汇率
	private boolean indirectExRate;
	
	/**
	 * The output fields start at zero and are overwritten only when their layer's inputs are not
	 * blank; otherwise any earlier value is kept and stored again.
	 */
	private BigDecimal amount = BigDecimal.ZERO;
	private BigDecimal taxAmount = BigDecimal.ZERO;
	private BigDecimal discountAmount = BigDecimal.ZERO;
	private BigDecimal amountAndTax = BigDecimal.ZERO;
	private BigDecimal curAmount = BigDecimal.ZERO;
	private BigDecimal curTaxAmount = BigDecimal.ZERO;
	private BigDecimal curAmountAndTax = BigDecimal.ZERO;
	
	/**
	 * Supplies the map keys for each result; calc() falls back to AmountPropertyKey.getInstance()
	 * when none has been set.
	 */
	private AmountPropertyKey propertyKey;
	
	/**
	 * Stays null until the first put, so getAmountMap returns null before calc() has run.
	 */
	private Map<String, Object> amountMap; 

	public boolean isTax() {
		return isTax;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public BigDecimal getPriceAndTax() {
		return priceAndTax;
	}

	public BigDecimal getTaxRate() {
		return taxRate;
	}

	public String getDiscountType() {
		return discountType;
	}

	public BigDecimal getDiscountRate() {
		return discountRate;
	}

	public int getSettleAmtPrecision() {
		return settleAmtPrecision;
	}

	public int getSettlePricePrecision() {
		return settlePricePrecision;
	}

	public int getCurrencyAmtPrecision() {
		return currencyAmtPrecision;
	}

	public BigDecimal getExChangeRate() {
		return exChangeRate;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getTaxAmount() {
		return taxAmount;
	}

	public BigDecimal getDiscountAmount() {
		return discountAmount;
	}

	public BigDecimal getAmountAndTax() {
		return amountAndTax;
	}

	public BigDecimal getCurAmount() {
		return curAmount;
	}

	public BigDecimal getCurTaxAmount() {
		return curTaxAmount;
	}

	public BigDecimal getCurAmountAndTax() {
		return curAmountAndTax;
	}

	public void setTax(boolean isTax) {
		this.isTax = isTax;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public void setPriceAndTax(BigDecimal priceAndTax) {
		this.priceAndTax = priceAndTax;
	}

	public void setTaxRate(BigDecimal taxRate) {
		this.taxRate = taxRate;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public void setDiscountRate(BigDecimal discountRate) {
		this.discountRate = discountRate;
	}

	public void setSettleAmtPrecision(int settleAmtPrecision) {
		this.settleAmtPrecision = settleAmtPrecision;
	}

	public void setSettlePricePrecision(int settlePricePrecision) {
		this.settlePricePrecision = settlePricePrecision;
	}

	public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
		this.currencyAmtPrecision = currencyAmtPrecision;
	}

	public void setExChangeRate(BigDecimal exChangeRate) {
		this.exChangeRate = exChangeRate;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setTaxAmount(BigDecimal taxAmount) {
		this.taxAmount = taxAmount;
	}

	public void setDiscountAmount(BigDecimal discountAmount) {
		this.discountAmount = discountAmount;
	}

	public void setAmountAndTax(BigDecimal amountAndTax) {
		this.amountAndTax = amountAndTax;
	}

	public void setCurAmount(BigDecimal curAmount) {
		this.curAmount = curAmount;
	}

	public void setCurTaxAmount(BigDecimal curTaxAmount) {
		this.curTaxAmount = curTaxAmount;
	}

	public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
		this.curAmountAndTax = curAmountAndTax;
	}
	
	public boolean getIndirectExRate() {
		return indirectExRate;
	}

	public void setIndirectExRate(boolean indirectExRate) {
		this.indirectExRate = indirectExRate;
	}

	public AmountPropertyKey getPropertyKey() {
		return propertyKey;
	}

	public void setPropertyKey(AmountPropertyKey propertyKey) {
		this.propertyKey = propertyKey;
	}

	public Map<String, Object> getAmountMap() {
		return amountMap;
	}
	
	public void put(String key, Object value) {
		// A null key drops the value silently, so a key that propertyKey returns as null leaves
		// that result out of the map.
		if (key == null) return;
		if (amountMap == null) {
			amountMap = new HashMap<>(16);
		}
		amountMap.put(key, value);
	}

	/**
	 * 金额计算
	 * 
	 * @return
	 * 	  每次计算后,计算结果与各个参数都和当前对象绑定,返回当前对象便于链式操作  
	 */
	public AmountInfo calc() {
		if (propertyKey == null) {
			// The map keys must exist before any layer calls put.
			propertyKey = AmountPropertyKey.getInstance();
		}
		// 価税的计算
		priceLayerCalc();
		// This step must follow priceLayerCalc, because the non-tax discount reads the priceAndTax
		// that the price layer derives.
		amountLayerCalc();
		return this;
	}

	private void priceLayerCalc() {
		// 価税的计算
		if (isTax && BigDecimalUtil.isNotBlank(priceAndTax)) {
			// 含税价-----------不含税价
			price = calcPrice(priceAndTax, taxRate, settlePricePrecision);
		} else if (!isTax && BigDecimalUtil.isNotBlank(price)) {
			// 不含税价-----------含税价
			priceAndTax = calcPriceAndTax(price, taxRate, settlePricePrecision);
		} else {
			// When the input price is blank, both prices are reset to zero, so stale values from
			// an earlier calc() cannot leak into the amounts.
			priceAndTax = BigDecimalUtil.ZERO;
			price = BigDecimalUtil.ZERO;
		}
		// 将计算结果保存,key所对应的数据库字段可任意指定
		if (isTax) {
			// Only the derived price is stored in the map; the input price is not.
			put(propertyKey.getPrice(), price);
		} else {
			put(propertyKey.getPriceAndTax(), priceAndTax);
		}
	}

	private void amountLayerCalc() {
		// 金额的计算
		if (isTax) {
			isTaxAmountLayerCalc();
		} else {
			nonTaxAmountLayerCalc();
		}
		
		// Conversion to local currency runs after either amount path, because it reads taxAmount
		// and either amount or amountAndTax.
		currencyAmountLayerCalc();
	}

	private void nonTaxAmountLayerCalc() {
		if (BigDecimalUtil.isNotBlank(price) && BigDecimalUtil.isNotBlank(qty)) {
			// This path passes taxRate, so a unit discount is grossed up through getByGrowRate to
			// match the tax-inclusive price it is charged against.
			discountAmount = calcDiscountAmount(qty, priceAndTax, discountRate, discountType, settleAmtPrecision,
					taxRate);
			amount = calcAmount( discountType, qty,
					 price,discountRate,settleAmtPrecision);
			// Tax is worked out forward from the net amount, and the gross amount is net plus tax,
			// each rounded to settleAmtPrecision.
			taxAmount = amount.multiply(BigDecimalUtil.div100(taxRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
			amountAndTax = amount.add(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

		}
		// 将计算结果保存,key所对应的数据库字段可任意指定
		put(propertyKey.getAmount(), amount);
		put(propertyKey.getDiscountAmount(), discountAmount);
		put(propertyKey.getTaxAmount(), taxAmount);
		put(propertyKey.getAmountAndTax(), amountAndTax);
	}
	/**
	 * 不含税金额 ：数量 * 单价
	 */
	private BigDecimal calcAmount(String discountType, BigDecimal qty, BigDecimal price,BigDecimal discountRate,int scale) {
		// Example of the unit-discount branch: qty 3, price 10 and discountRate 2 give 3 * (10 -
		// 2) = 24; any other discount type falls through to plain qty * price.
		if (kd.conc.conbs.common.enums.DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			//折扣率  不含税金额=数量 * 单价 * (1-折扣率%)
			return qty.multiply(price).multiply(BigDecimalUtil.ONE.subtract(BigDecimalUtil.div100(discountRate))).setScale(scale, RoundingMode.HALF_UP);
		} else if (kd.conc.conbs.common.enums.DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			//单位折扣  不含税金额=数量 * （单价-单位折扣）
			return qty.multiply(price.subtract(discountRate)).setScale(scale,RoundingMode.HALF_UP);
		}
		return qty.multiply(price).setScale(scale,RoundingMode.HALF_UP);
	}
	/**
	 * Tax-inclusive path: the gross amount comes first, tax is split out of it, and net is the
	 * remainder, so net plus tax always equals the gross at this scale.
	 */
	private void isTaxAmountLayerCalc() {
		if (BigDecimalUtil.isNotBlank(priceAndTax) && BigDecimalUtil.isNotBlank(qty)) {
			// 折扣金额计算
			discountAmount = calcDiscountAmount(qty, priceAndTax, discountRate, discountType, settleAmtPrecision, null);
			// 含税金额计算
			amountAndTax = calcAmountAndTax(qty, priceAndTax, discountAmount, settleAmtPrecision);
			// 税额计算
			taxAmount = calcTaxAmountByAmountAndTax(amountAndTax, taxRate, settleAmtPrecision);
			// 不含税金额=含税金额-税额
			amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, BigDecimalUtil.DEFAULT_ROUNDING);

		}
		// 将计算结果保存,key所对应的数据库字段可任意指定
		put(propertyKey.getAmount(), amount);
		put(propertyKey.getDiscountAmount(), discountAmount);
		put(propertyKey.getTaxAmount(), taxAmount);
		put(propertyKey.getAmountAndTax(), amountAndTax);
	}

	private BigDecimal calcTaxAmountByAmountAndTax(BigDecimal amountAndTax, BigDecimal taxRate, int scale) {
		// This yields gross * r / (1 + r), where r is div100(taxRate); the intermediate quotient
		// is kept to 10 places so that rounding happens only once, at the end.
		return amountAndTax.divide(BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate)), 10, BigDecimalUtil.DEFAULT_ROUNDING)
				.multiply(BigDecimalUtil.div100(taxRate)).setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
	}

	private BigDecimal calcDiscountAmount(BigDecimal qty, BigDecimal priceAndTax, BigDecimal discountRate,
			String discountType, int scale, BigDecimal taxRate) {
		if (DiscountTypeEnum.DISRATE.getValue().equals(discountType)) {
			// Under a discount rate, the discount is taken from the tax-inclusive total, qty *
			// priceAndTax, and scaled by div100(discountRate).
			return qty.multiply(priceAndTax).multiply(BigDecimalUtil.div100(discountRate)).setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
		} else if (DiscountTypeEnum.UNITDIS.getValue().equals(discountType)) {
			if (taxRate == null) {
				return qty.multiply(discountRate).setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
			} else {
				// This branch rounds to the settleAmtPrecision field, not to the scale parameter;
				// at present the two hold the same value.
				return BigDecimalUtil.getByGrowRate(qty.multiply(discountRate), BigDecimalUtil.div100(taxRate))
						.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
			}
		}
		// An unknown or empty discount type means no discount.
		return BigDecimal.ZERO;
	}

	private BigDecimal calcAmountAndTax(BigDecimal qty, BigDecimal priceAndTax, BigDecimal discountAmount, int scale) {
		// The gross is rounded before the discount is subtracted; e.g. qty 2 and priceAndTax
		// 10.005 at scale 2 give 20.01, less the discount.
		return qty.multiply(priceAndTax).setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING).subtract(discountAmount);
	}

	private void currencyAmountLayerCalc() {
		// 金额的计算
		if (BigDecimalUtil.isNotBlank(exChangeRate)) {
			// 汇率不为空，则可换算本位币。
			curTaxAmount = convertByExRate(taxAmount, exChangeRate, indirectExRate, currencyAmtPrecision);
			// Tax is converted on its own; the other local amount is then derived by subtraction
			// or addition, so local net plus local tax equals local gross exactly.
			if (isTax) {
				curAmountAndTax = convertByExRate(amountAndTax, exChangeRate, indirectExRate, currencyAmtPrecision);
				curAmount = curAmountAndTax.subtract(curTaxAmount);
			} else {
				curAmount = convertByExRate(amount, exChangeRate, indirectExRate, currencyAmtPrecision);
				curAmountAndTax = curAmount.add(curTaxAmount);
			}
		}
		// 将计算结果保存,key所对应的数据库字段可任意指定
		put(propertyKey.getCurAmount(), curAmount);
		put(propertyKey.getCurTaxAmount(), curTaxAmount);
		put(propertyKey.getCurAmountAndTax(), curAmountAndTax);
	}
	
	/**
	 * 计算不含税价格<br>
	 * 
	 * 返回：含税价/（1 + 税率）<br>
	 * 
	 * @param priceAndTax 含税单价
	 * @param taxRate 税率（百分制）
	 * @param scale 保留小数点
	 */
	private BigDecimal calcPrice(BigDecimal priceAndTax, BigDecimal taxRate, int scale) {
		taxRate = BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate));
		// The check applies to 1 + rate, so it only avoids a division by zero when that sum is
		// zero; the price is then returned unchanged.
		if (BigDecimalUtil.isZero(taxRate))
			return priceAndTax;
		return priceAndTax.divide(taxRate, scale, BigDecimalUtil.DEFAULT_ROUNDING);
	}

	/**
	 * 计算税后价格<br>
	 * 
	 * 返回：不含税单价 * （1 + 税率）<br>
	 * 
	 * @param price 不含税单价
	 * @param taxRate 税率（百分制）
	 * @param scale 保留小数点
	 */
	private BigDecimal calcPriceAndTax(BigDecimal price, BigDecimal taxRate, int scale) {
		// The inverse of calcPrice: the net price is grown by the rate, then rounded to the price
		// precision.
		return BigDecimalUtil.getByGrowRate(price, BigDecimalUtil.div100(taxRate)).setScale(scale, BigDecimalUtil.DEFAULT_ROUNDING);
	}
	
	/**
	 * 按汇率换算金额<br>
	 * 换算规则：原币别 * 汇率 = 	换算后币别<br>
	 * 换算规则：原币别 / 汇率 = 	换算后币别<br>
	 * 两个规则的区分
	 * <br>
	 * @param money
	 * @param exRate 汇率
	 * @param isIndirectRate 间接汇率<br>
	 * 		直接汇率：1（外币）= ？（本位币）<br>
	 *      间接汇率：1（本位币）= ?（外币）<br>
	 */
	private BigDecimal convertByExRate(BigDecimal money, BigDecimal exRate, boolean isIndirectRate, int amtPrecision ) {
		// A zero rate forces the multiply branch, so an indirect rate never divides by zero; the
		// result is then zero.
		if (BigDecimalUtil.isZero(exRate)) isIndirectRate = false;
		if (isIndirectRate) {
			// Example: 100 at an indirect rate of 7 and precision 2 gives 14.29, while a direct
			// rate gives 700.00.
			return money.divide(exRate, amtPrecision, RoundingMode.HALF_UP); 
		} else {
			return money.multiply(exRate).setScale(amtPrecision, RoundingMode.HALF_UP);
		}
	}
}
