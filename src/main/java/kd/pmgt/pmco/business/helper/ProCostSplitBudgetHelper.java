/*
 * Checks and applies project budget amounts for a cost-split bill, by operation key: "submit",
 * "unsubmit", "audit" or "unaudit". Both public methods first reduce the bill's entries to a map
 * from budget item id to summed cost amount through getProBudgetAmount, and stop when that map is
 * empty. validateBudget passes the map to the BudgetValidateAndUpdateHelper checks and returns
 * their result. updateProBudget builds a PerformBillInfo for the bill and passes the same map to
 * ProjectBudgetUpdateHelper. Only the validation path drops projects without cost control, so the
 * two paths can sum different entries of the same bill.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmbs.common.utils.budget.ProjectBudgetUpdateHelper;

/**
 * @description: 成本拆分单项目预算更新和校验
 */

public class ProCostSplitBudgetHelper {

    private static final Log logger = LogFactory.getLog(ProCostSplitBudgetHelper.class);

    /**
     * Returns null when no entry contributes an amount or when the operation key is not one of the
     * four handled, so callers must accept a null result. Audit and unaudit share one helper call
     * that differs only in its last boolean, true for unaudit, and both need the bill id as a long
     * parsed from the primary key.
     */
    public static BudgetValidateInfo validateBudget(ExtendedDataEntity dataEntity, String operateKey) {
        DynamicObject bill = dataEntity.getDataEntity();
        // 1、是否需要更新预算
        Map<String, BigDecimal> proBudgetAmountMap = getProBudgetAmount(dataEntity.getDataEntity(), true);
        logger.info("ProCostSplitBudgetHelper#updateBudget#validateBudget: {}", proBudgetAmountMap);
        if (proBudgetAmountMap.isEmpty()) {
            return null;
        }
        switch (operateKey) {
            case "submit":
                return BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(proBudgetAmountMap, "0",
                        PerformAmountTypeEnum.OTHER);
            case "unsubmit":
                return BudgetValidateAndUpdateHelper.validateBudgetAmountOnUnSubmit(proBudgetAmountMap, "0",
                        PerformAmountTypeEnum.OTHER);
            case "audit":
                return BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap,
                        "0", Long.parseLong(bill.getPkValue().toString()), "pmco_procostsplit",
                        PerformAmountTypeEnum.OTHER, false);
            case "unaudit":
                return BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(proBudgetAmountMap,
                        "0", Long.parseLong(bill.getPkValue().toString()), "pmco_procostsplit",
                        PerformAmountTypeEnum.OTHER, true);
            default:
                break;
        }
        return null;
    }

    /**
     * Applies the budget change for the operation key and does nothing for other keys. Unlike
     * validateBudget, it includes entries whose project is not under cost control.
     */
    public static void updateProBudget(DynamicObject dataEntity, String operateKey) {
        // 1、是否需要更新预算
        Map<String, BigDecimal> proBudgetAmountMap = getProBudgetAmount(dataEntity, false);
        logger.info("ProCostSplitBudgetHelper#updateBudget#updateProBudget: {}", proBudgetAmountMap);
        if (proBudgetAmountMap.isEmpty()) {
            return;
        }
        long billId = Long.parseLong(dataEntity.getPkValue().toString());
        String billNo = dataEntity.getString("billno");
        String billName = dataEntity.getString("billname");
        DynamicObject creator = dataEntity.getDynamicObject("creator");
        Date createTime = dataEntity.getDate("createtime");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        switch (operateKey) {
            case "submit":
                PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmco_procostsplit").id(billId)
                        .billNo(billNo).billName(billName)
                        .creator(creator).createDate(createTime)
                        .contractCurrency(currency).amountType(PerformAmountTypeEnum.OTHER)
                        .build();
                // The one aggregated map is passed as both amount arguments.
                ProjectBudgetUpdateHelper.updateBudgetOnSubmit(proBudgetAmountMap, proBudgetAmountMap, billInfo);
                break;
            case "unsubmit":
                // Unsubmit describes the bill only by form id, id and amount type, without number,
                // name, creator or currency.
                billInfo = new PerformBillInfoBuilder().formBillId("pmco_procostsplit").id(billId)
                        .amountType(PerformAmountTypeEnum.OTHER).build();
                ProjectBudgetUpdateHelper.updateBudgetOnUnsubmit(proBudgetAmountMap, proBudgetAmountMap, billInfo);
                break;
            case "audit":
                // The auditor is the current request user loaded as a bos_user record, and the
                // audit date is the time of this call.
                DynamicObject auditor = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
                billInfo = new PerformBillInfoBuilder().formBillId("pmco_procostsplit").id(billId)
                        .billNo(billNo).billName(billName)
                        .creator(creator).createDate(createTime)
                        .auditor(auditor).auditDate(new Date())
                        .contractCurrency(currency).amountType(PerformAmountTypeEnum.OTHER)
                        .build();
                ProjectBudgetUpdateHelper.updateBudgetOnAudit(proBudgetAmountMap, proBudgetAmountMap, billInfo);
                break;
            case "unaudit":
                // Unaudit builds no PerformBillInfo and passes the form id and bill id directly.
                ProjectBudgetUpdateHelper.updateBudgetOnUnaudit(proBudgetAmountMap, proBudgetAmountMap, "pmco_procostsplit",
                        billId, null, PerformAmountTypeEnum.OTHER);
                break;
            default:
                break;
        }

    }

    /**
     * Sums "costamt" per budget item id over the entries that pass every filter. For example,
     * entries of 100 and 50 on budget item B plus 30 on item C give {B: 150, C: 30}. Entries with
     * no project, no budget item or needupdatebudget false add nothing. isValidator true also
     * skips projects without cost control.
     */
    private static Map<String, BigDecimal> getProBudgetAmount(DynamicObject data, boolean isValidator) {
        Map<String, BigDecimal> proBudgetAmountMap = new HashMap<>(16);
        boolean enableMultiPro = data.getBoolean("enablemultipro");
        DynamicObjectCollection entries = data.getDynamicObjectCollection("procostsplitentry");
        for (DynamicObject entry : entries) {
            DynamicObject project;
            // Without multi-project mode, the header project applies to every entry. With it, each
            // entry carries its own project.
            if (!enableMultiPro) {
                project = data.getDynamicObject("project");
            } else {
                project = entry.getDynamicObject("entryproject");
            }
            if (project == null) {
                continue;
            }
            // Projects for which checkIsNewProBudgetCtrl returns true are skipped in both
            // validation and update.
            boolean budgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.valueOf(project.getPkValue().toString()));
            if (budgetCtrl) {
                continue;
            }
            boolean isProCostControl = ProBudgetControlHelper.checkIsProCostControl(project);
            // Cost-control status only filters entries when validating; the update path keeps
            // these entries.
            if (isValidator && !isProCostControl) {
                continue;
            }
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget == null) {
                continue;
            }
            boolean needUpdate = entry.getBoolean("needupdatebudget");
            if (!needUpdate) {
                continue;
            }
            // The first amount for a budget item starts from zero, and later entries for the same
            // item add to the running total.
            BigDecimal proBudgetAmount = proBudgetAmountMap.get(budget.getPkValue().toString());
            if (proBudgetAmount == null) {
                proBudgetAmount = BigDecimal.ZERO;
            }
            proBudgetAmountMap.put(budget.getPkValue().toString(), entry.getBigDecimal("costamt").add(proBudgetAmount));
        }
        return proBudgetAmountMap;
    }
}
