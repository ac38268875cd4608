package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's unit conversion. Rates are stored bd_unitconvert records
 * (material, fromunit, tounit, rate: one fromunit is rate tounits); a material's own rate comes
 * before a general one without material, and a rate stored the other way round is inverted.
 */
public final class UnitConvertHelper {

    private static final String CONVERSIONS = "bd_unitconvert";

    private UnitConvertHelper() {
    }

    /**
     * @param qty quantity in the source unit
     * @param targetUnitId unit converted to
     * @param srcUnitId unit converted from
     * @param materialId material master
     * @param errorMsg receives a message when no rate is stored
     * @return the quantity in the target unit, or null when it cannot be converted
     */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long targetUnitId, Long srcUnitId, Long materialId, StringBuilder errorMsg) {
        if (qty == null || Objects.equals(targetUnitId, srcUnitId)) {
            return qty;
        }
        for (Long material : new Long[]{materialId, null}) {
            BigDecimal rate = rate(material, srcUnitId, targetUnitId);
            if (rate != null) {
                return qty.multiply(rate);
            }
            BigDecimal inverse = rate(material, targetUnitId, srcUnitId);
            if (inverse != null) {
                return new BigDecimal(qty.divide(inverse, 10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            }
        }
        errorMsg.append(String.format(ResManager.loadKDString("物料%1$s没有计量单位%2$s到%3$s的换算率。", "UnitConvertHelper_0", "bos-servicehelper"),
            materialId, srcUnitId, targetUnitId));
        return null;
    }

    private static BigDecimal rate(Long materialId, Long fromUnitId, Long toUnitId) {
        QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("fromunit", "=", fromUnitId))
            .and(new QFilter("tounit", "=", toUnitId));
        DynamicObjectCollection rates = QueryServiceHelper.query(CONVERSIONS, "rate", filter.toArray());
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
    }
}
