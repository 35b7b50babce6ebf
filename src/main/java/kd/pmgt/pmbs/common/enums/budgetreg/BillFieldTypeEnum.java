/*
 * Names the type keys of budget registration items. The first five name bill fields read into a
 * BudgetRegValue, and the last three name the operations updateBudget reacts to. getRegItems maps
 * each type to its field or operation key.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

/**
 * @Description: 预算登记的字段类型与操作类型
 */
public enum BillFieldTypeEnum {
    PROJECT("project"),
    AMOUNT("amount"),
    CURRENCY("currency"),
    BIZDATE("bizdate"),
    BUDGETITEM("budgetitem"),
    TAKE_OPERATION("takeoperation"),
    EXEC_OPERATION("execoperation"),
    RETURNANDCLEAR_OPERATION("returnandclearoperation");

    private final String number;

    BillFieldTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
