/*
 * Lists budget control targets. The value strings are what ProjectBudgetServiceImpl writes to the
 * optype of execution records.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @Description: 预算控制目标
 */
public enum BudgetControlTargetEnum {
    BUDGETOCCUPY("occupy"),
    BUDGETUSE("use"),
    BUDGETOCCUPYANDUSE("occupyanduse");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
