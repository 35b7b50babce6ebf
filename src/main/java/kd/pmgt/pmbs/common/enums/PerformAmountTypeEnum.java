/*
 * Lists perform amount types. The value is written to performamttype and used to pick a bill's
 * perform rows.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @Description: 执行金额类型
 */
public enum PerformAmountTypeEnum {
    OTHER("other");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
