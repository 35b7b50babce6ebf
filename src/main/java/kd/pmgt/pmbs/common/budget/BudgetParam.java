/*
 * Carries the list of registration values read from one bill; the list is held as passed in.
 */
package kd.pmgt.pmbs.common.budget;

import java.util.List;

/**
 * @Description: 单据按预算登记取得的预算参数
 */
public class BudgetParam {

    private final List<BudgetRegValue> budgetRegValues;

    public BudgetParam(List<BudgetRegValue> budgetRegValues) {
        this.budgetRegValues = budgetRegValues;
    }

    public List<BudgetRegValue> getBudgetRegValues() {
        return budgetRegValues;
    }
}
