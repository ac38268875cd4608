/*
 * Product type with its code, C for main product, read through getValue.
 */
package kd.mmc.om.formplugin.order.enums;

/**
 * 产品类型
 */
public enum ManuBillProductTypeEnum {
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    /**
     * @return 枚举值
     */
    public String getValue() {
        return value;
    }
}
