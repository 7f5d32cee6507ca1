/*
 * Holds a dated set of exchange rates and finds one currency by numeric or letter code; each
 * Valute formats its nominal, rate and change for display.
 */
package ru.melsania.newark.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;

public class CurrencyClass {
    public Date date;
    public ArrayList<Valute> currencies = new ArrayList<Valute>();

    /**
     * Linear scan returning the first match, or null when no currency has that code.
     */
    public Valute getValuteByNumCode(int numCode) {
        Valute result = null;
        for (Valute val : currencies) {
            if (val.numCode == numCode) {
                result = val;
                break;
            }
        }
        return result;
    }

    public Valute getValuteByCharCode(String charCode) {
        Valute result = null;
        for (Valute val : currencies) {
            // Every stored charCode must be non-null; a null argument simply matches nothing.
            if (val.charCode.equals(charCode)) {
                result = val;
                break;
            }
        }
        return result;
    }

    public static class Valute {
        public String id;
        public int numCode;
        public String charCode;
        public int nominal;
        public String name;
        public float value;
        public float diff;

        /*
        * Форматируем строки для вывода на экран
        * */
        public String getNominalString() {
            return floatToString(nominal);
        }

        public String getValueString() {
            return floatToString(value);
        }

        /**
         * Drops the sign, so a diff of -0.5 prints as 0.5; the direction has to be read from diff
         * itself.
         */
        public String getDiffString() {
            return floatToString(Math.abs(diff));
        }

        /*
        * Форматируем float число
        * */
        private String floatToString(float sum) {
            // Rounds half-up to two places through BigDecimal, then prints with space grouping and
            // the default locale's decimal mark. With a '.' mark, 2.125 gives 2.13 and 1500 gives
            // 1 500, since trailing zeros are not printed.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
            otherSymbols.setGroupingSeparator(' ');
            DecimalFormat df = new DecimalFormat("###,###.####", otherSymbols);
            return df.format(new BigDecimal(sum).setScale(2, RoundingMode.HALF_UP).floatValue());
        }
    }
}
