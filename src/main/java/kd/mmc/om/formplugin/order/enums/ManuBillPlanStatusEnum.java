/*
 * Plan statuses with their codes, B for plan confirmed and C for transmitted.
 */
package kd.mmc.om.formplugin.order.enums;

/**
 * 工单计划状态
 */
public enum ManuBillPlanStatusEnum {
    PLANSURE("B"),
    TRANSMIT("C");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    /**
     * @return 枚举值
     */
    public String getValue() {
        return value;
    }
}
