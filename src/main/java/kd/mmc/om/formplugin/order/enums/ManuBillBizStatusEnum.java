/*
 * Business status with its code, A for normal, read through getValue.
 */
package kd.mmc.om.formplugin.order.enums;

/**
 * 工单业务状态
 */
public enum ManuBillBizStatusEnum {
    NORMAL("A");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    /**
     * @return 枚举值
     */
    public String getValue() {
        return value;
    }
}
