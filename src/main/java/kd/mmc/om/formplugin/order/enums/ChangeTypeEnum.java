/*
 * Change types with their codes, B for modify and C for cancel, read through getValue.
 */
package kd.mmc.om.formplugin.order.enums;

/**
 * 变更类型
 */
public enum ChangeTypeEnum {
    MODIFY("B"),
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    /**
     * @return 枚举值
     */
    public String getValue() {
        return value;
    }
}
