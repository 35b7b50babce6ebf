/*
 * Lists budget source types. The value is compared with a project budget's sourcetype during
 * validation.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @Description: 预算来源类型
 */
public enum BudgetSourceTypeEnum {
    OUT("0");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
