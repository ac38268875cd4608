/*
 * Converts a field value to a BigDecimal quantity.
 */
package kd.mmc.om.common.utils;

import java.math.BigDecimal;

/**
 * 委外数量换算工具
 */
public final class OMBigDecimaUtil {

    private OMBigDecimaUtil() {
    }

    /**
     * 取数量值：空值按0处理，其他值按其数值转换
     *
     * @param value 字段值
     * @return 数量
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other values go through toString, so 8 becomes 8 and "1.50" keeps scale 2; text that is
        // not numeric throws NumberFormatException.
        return new BigDecimal(value.toString());
    }
}
