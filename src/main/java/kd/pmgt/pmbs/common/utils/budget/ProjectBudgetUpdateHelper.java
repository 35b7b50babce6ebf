/*
 * Keeps each project budget's perform entries in step with one bill under the old budget control.
 * Each public operation delegates to updatePerformEntries. That method loads every budget named in
 * the amount map, selects that budget's rows belonging to the bill and the amount type, hands them
 * to an operation-specific step, and saves the budget. Submit replaces the rows, unsubmit removes
 * them, and audit and unaudit flip their status and auditor fields.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * @Description: 旧预算控制的项目预算执行明细（pmas_projectbudget.performentry）更新。
 * 金额参数以项目预算id为键：第一个为含税金额（billamt），第二个为不含税金额（billnotaxamt）
 */
public class ProjectBudgetUpdateHelper {

    /**
     * @Description: 提交：每个项目预算写入本单据的一行执行明细（已提交），替换本单据原有的行
     */
    public static void updateBudgetOnSubmit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> noTaxAmountMap, PerformBillInfo billInfo) {
        // Rows already present for this bill and amount type are removed first, so resubmitting
        // leaves exactly one row for each budget.
        updatePerformEntries(amountMap, billInfo.getFormBillId(), billInfo.getId(), billInfo.getAmountType(), (budget, billRows) -> {
            DynamicObjectCollection performEntries = budget.getDynamicObjectCollection("performentry");
            performEntries.removeAll(billRows);
            // The billtype reference carries only its id, which is what isBillRow compares.
            DynamicObject billType = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_formmeta"));
            billType.set("id", billInfo.getFormBillId());
            DynamicObject performEntry = performEntries.addNew();
            performEntry.set("billtype", billType);
            performEntry.set("billid", billInfo.getId());
            performEntry.set("billno", billInfo.getBillNo());
            performEntry.set("billname", billInfo.getBillName());
            // Amounts are looked up by the budget's key string, and a budget missing from a map
            // gets a null amount.
            performEntry.set("billamt", amountMap.get(budget.getPkValue().toString()));
            performEntry.set("billnotaxamt", noTaxAmountMap.get(budget.getPkValue().toString()));
            performEntry.set("performamttype", billInfo.getAmountType().getValue());
            performEntry.set("billstatus", StatusEnum.SUBMIT.getValue());
            performEntry.set("creator", billInfo.getCreator());
            performEntry.set("createdate", billInfo.getCreateDate());
            performEntry.set("currency", billInfo.getContractCurrency());
        });
    }

    /**
     * @Description: 撤销提交：删除本单据的执行明细
     */
    public static void updateBudgetOnUnsubmit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> noTaxAmountMap, PerformBillInfo billInfo) {
        // The noTaxAmountMap argument is not read; only the amountMap keys pick the budgets.
        updatePerformEntries(amountMap, billInfo.getFormBillId(), billInfo.getId(), billInfo.getAmountType(),
                (budget, billRows) -> budget.getDynamicObjectCollection("performentry").removeAll(billRows));
    }

    /**
     * @Description: 审核：本单据的执行明细置为已审核，记录审核人和审核日期
     */
    public static void updateBudgetOnAudit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> noTaxAmountMap, PerformBillInfo billInfo) {
        // Only rows that already exist for this bill and amount type are updated; no row is
        // created.
        updatePerformEntries(amountMap, billInfo.getFormBillId(), billInfo.getId(), billInfo.getAmountType(),
                (budget, billRows) -> setAuditState(billRows, StatusEnum.CHECKED, billInfo.getAuditor(), billInfo.getAuditDate()));
    }

    /**
     * @Description: 反审核：本单据的执行明细退回已提交，清空审核人和审核日期
     */
    public static void updateBudgetOnUnaudit(Map<String, BigDecimal> amountMap, Map<String, BigDecimal> noTaxAmountMap, String formBillId,
                                             long billId, PerformBillInfo billInfo, PerformAmountTypeEnum amountType) {
        // Rows are selected by the explicit formBillId, billId and amountType parameters rather
        // than by billInfo.
        updatePerformEntries(amountMap, formBillId, billId, amountType,
                (budget, billRows) -> setAuditState(billRows, StatusEnum.SUBMIT, null, null));
    }

    /**
     * @Description: 执行明细是否属于该单据
     */
    static boolean isBillRow(DynamicObject performEntry, String formBillId, long billId) {
        DynamicObject billType = performEntry.getDynamicObject("billtype");
        return billType != null && billType.getPkValue().equals(formBillId) && performEntry.getLong("billid") == billId;
    }

    /**
     * Overwrites status, auditor and audit date on every row passed in; nulls clear the audit
     * fields.
     */
    private static void setAuditState(List<DynamicObject> billRows, StatusEnum status, DynamicObject auditor, Date auditDate) {
        for (DynamicObject billRow : billRows) {
            billRow.set("billstatus", status.getValue());
            billRow.set("auditor", auditor);
            billRow.set("billauditdate", auditDate);
        }
    }

    /**
     * Budget ids that no longer load are skipped silently. Each budget is updated and saved on its
     * own, so a failure partway leaves the earlier budgets already saved.
     */
    private static void updatePerformEntries(Map<String, BigDecimal> amountMap, String formBillId, long billId, PerformAmountTypeEnum amountType,
                                             BiConsumer<DynamicObject, List<DynamicObject>> update) {
        for (String budgetId : amountMap.keySet()) {
            DynamicObject budget = BusinessDataServiceHelper.loadSingle(Long.valueOf(budgetId), "pmas_projectbudget");
            if (budget == null) {
                continue;
            }
            // The amount type filter leaves this bill's rows of other amount types untouched.
            List<DynamicObject> billRows = budget.getDynamicObjectCollection("performentry").stream()
                    .filter(row -> isBillRow(row, formBillId, billId) && amountType.getValue().equals(row.getString("performamttype")))
                    .collect(Collectors.toList());
            update.accept(budget, billRows);
            SaveServiceHelper.update(budget);
        }
    }
}
