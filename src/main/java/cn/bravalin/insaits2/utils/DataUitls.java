package cn.bravalin.insaits2.utils;

import java.math.BigDecimal;

public class DataUitls {

    /**
     * value / total rounded half up to the given number of decimals; 0 when total is 0.
     */
    public static double division(int value, int total, int scale) {
        if (total == 0) {
            return 0;
        }
        // Rounds half up, e.g. division(1, 3, 2) gives 0.33 and division(2, 3, 2) gives 0.67.
        return new BigDecimal(value).divide(new BigDecimal(total), scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static int getMaxValue(int[] values) {
        // Starts at 0, so an empty or all-negative array gives 0.
        int max = 0;
        for (int value : values) {
            max = Math.max(max, value);
        }
        return max;
    }
}
