/*
 * Checks amounts against project budgets under the old budget control, keyed by project budget id
 * as a string. The submit, unsubmit, audit and unaudit entry points all delegate to one validate
 * routine and differ only in whether amounts are checked and whose perform rows are excluded.
 * Every failure is collected into one result instead of stopping at the first.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * @Description: 旧预算控制的项目预算金额校验。金额以项目预算id为键；sourceType 为受校验的预算来源类型
 */
public class BudgetValidateAndUpdateHelper {

    /**
     * @Description: 提交：金额不得超过预算金额减去已有执行明细金额
     */
    public static BudgetValidateInfo validateBudgetAmountOnSubmit(Map<String, BigDecimal> amountMap, String sourceType, PerformAmountTypeEnum amountType) {
        // formBillId is null here, so isBillRow never matches and every existing perform row
        // counts against the balance.
        return validate(amountMap, sourceType, true, null, 0L);
    }

    /**
     * @Description: 撤销提交：只校验预算项存在
     */
    public static BudgetValidateInfo validateBudgetAmountOnUnSubmit(Map<String, BigDecimal> amountMap, String sourceType, PerformAmountTypeEnum amountType) {
        // Only the existence of each budget is checked; amounts are not compared.
        return validate(amountMap, sourceType, false, null, 0L);
    }

    /**
     * @Description: 审核同提交，但不计本单据自己的执行明细；反审核只校验预算项存在
     */
    public static BudgetValidateInfo validateBudgetAmountOnAuditAndUnaudit(Map<String, BigDecimal> amountMap, String sourceType, long billId,
                                                                          String formBillId, PerformAmountTypeEnum amountType, boolean isUnaudit) {
        // Audit excludes this bill's own perform rows, identified by formBillId and billId, and
        // unaudit turns the amount check off.
        return validate(amountMap, sourceType, !isUnaudit, formBillId, billId);
    }

    /**
     * A budget is checked against its balance only when checkAmount is set and its sourcetype
     * equals sourceType. Other budgets only have to exist.
     */
    private static BudgetValidateInfo validate(Map<String, BigDecimal> amountMap, String sourceType, boolean checkAmount, String formBillId, long billId) {
        List<String> failures = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
            // Keys must parse as a long, or Long.valueOf throws NumberFormatException.
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(Long.valueOf(entry.getKey()), "pmas_projectbudget");
            if (budget == null) {
                failures.add(String.format(ResManager.loadKDString("项目预算%s不存在。", "BudgetValidateAndUpdateHelper_0", "pmgt-pmbs-common"), entry.getKey()));
                continue;
            }
            if (!checkAmount || !sourceType.equals(budget.getString("sourcetype"))) {
                continue;
            }
            // Example: budgetamount 1000 with perform rows of 300 from another bill and 100 from
            // this bill. Audit excludes this bill's row, so the balance is 700. Submit counts both
            // rows, so the balance is 600, and an amount of 650 then fails.
            BigDecimal performAmount = budget.getDynamicObjectCollection("performentry").stream()
                    .filter(row -> !ProjectBudgetUpdateHelper.isBillRow(row, formBillId, billId))
                    .map(row -> row.getBigDecimal("billamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal balance = budget.getBigDecimal("budgetamount").subtract(performAmount);
            if (entry.getValue().compareTo(balance) > 0) {
                failures.add(String.format(ResManager.loadKDString("项目预算%1$s的金额%2$s超出了可用余额%3$s。", "BudgetValidateAndUpdateHelper_1", "pmgt-pmbs-common"),
                        budget.getString("name"), entry.getValue(), balance));
            }
        }
        // An empty map or no failures gives success with an empty message. Otherwise the messages
        // are joined with newlines.
        return new BudgetValidateInfo(failures.isEmpty(), String.join("\n", failures));
    }
}
