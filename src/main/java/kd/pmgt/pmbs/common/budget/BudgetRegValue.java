/*
 * Holds the five registration values taken from a bill, or from one of its entry rows.
 */
package kd.pmgt.pmbs.common.budget;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 单据（或其一行分录）按预算登记字段取得的值
 */
public class BudgetRegValue {

    private final DynamicObject projectValue;

    private final BigDecimal amountValue;

    private final DynamicObject currencyValue;

    private final Date bizDateValue;

    private final DynamicObject budgetItemValue;

    /**
     * Any value can be null when the bill's registration lacks that field type, because
     * getRegValue returns null for an unregistered type.
     */
    public BudgetRegValue(DynamicObject projectValue, BigDecimal amountValue, DynamicObject currencyValue, Date bizDateValue, DynamicObject budgetItemValue) {
        this.projectValue = projectValue;
        this.amountValue = amountValue;
        this.currencyValue = currencyValue;
        this.bizDateValue = bizDateValue;
        this.budgetItemValue = budgetItemValue;
    }

    public DynamicObject getProjectValue() {
        return projectValue;
    }

    public BigDecimal getAmountValue() {
        return amountValue;
    }

    public DynamicObject getCurrencyValue() {
        return currencyValue;
    }

    public Date getBizDateValue() {
        return bizDateValue;
    }

    public DynamicObject getBudgetItemValue() {
        return budgetItemValue;
    }
}
