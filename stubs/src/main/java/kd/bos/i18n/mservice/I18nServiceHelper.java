// Stand-in for the platform's internationalisation service.
package kd.bos.i18n.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.i18n.mservice.utils.AmountConvertResult;

/**
 * Writes an amount out in Chinese capital numerals ("ZH"); other languages are not served here and
 * fail.
 */
public class I18nServiceHelper {
    private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] GROUPS = {"", "万", "亿", "万亿"};

    /** The amount (digits, optionally grouped with commas) in words, e.g. 1,005.20 gives 壹仟零伍元贰角整. */
    public static AmountConvertResult amountConvertUppercase(String lang, String currencyNumber, String amount, String isSimplified) {
        BigDecimal value;
        try {
            value = new BigDecimal(amount.replace(",", "").trim());
        } catch (RuntimeException e) {
            return new AmountConvertResult(false, null);
        }
        if (!"ZH".equalsIgnoreCase(lang)) {
            return new AmountConvertResult(false, null);
        }
        long cents = value.abs().setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
        String yuan = Long.toString(cents / 100);
        int jiao = (int) (cents / 10 % 10);
        int fen = (int) (cents % 10);
        StringBuilder text = new StringBuilder(value.signum() < 0 ? "负" : "");
        boolean zero = false;
        for (int i = 0; i < yuan.length() && cents >= 100; i++) {
            int position = yuan.length() - 1 - i;
            int digit = yuan.charAt(i) - '0';
            if (digit == 0) {
                zero = true;
            } else {
                text.append(zero ? "零" : "").append(DIGITS.charAt(digit)).append(UNITS[position % 4]);
                zero = false;
            }
            if (position % 4 == 0 && position > 0 && yuan.substring(Math.max(0, i - 3), i + 1).matches(".*[1-9].*")) {
                text.append(GROUPS[position / 4 % 4]);
                zero = false;
            }
        }
        text.append(cents >= 100 ? "元" : "");
        if (jiao > 0) {
            text.append(DIGITS.charAt(jiao)).append("角");
        }
        if (fen > 0) {
            text.append(jiao == 0 && cents >= 100 ? "零" : "").append(DIGITS.charAt(fen)).append("分");
        }
        if (cents == 0) {
            text.append("零元");
        }
        return new AmountConvertResult(true, fen == 0 ? text + "整" : text.toString());
    }
}
