/*
 * Applies a bill's effect on project budget control according to its budget registration.
 * getRegItems maps registered field and operation types to the bill's keys, and getRegValues reads
 * one value set from the header or one from each entry row. updateBudget picks take, exec or
 * return-and-clear by operation key. Take and exec add the amounts to the project's total budget
 * control and write effective execution records. Releases subtract the recorded amounts back out
 * and mark those records ineffective, so the records are the ledger that later releases read from.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;

/**
 * @Description: 项目预算服务：按预算登记读取单据的预算值，占用、执行、退回项目预算控制表并记录预算执行明细
 */
public class ProjectBudgetServiceImpl implements ProjectBudgetService {

    /**
     * @Description: 单据类型的预算登记取值：金额字段在分录上时每行一个，否则整单一个；没有预算登记时为空
     */
    public BudgetParam initBudgetParam(DynamicObject bill, String operateKey) {
        // Reads values with the same registration lookup that updateBudget uses.
        return new BudgetParam(getRegValues(bill, getRegItems(bill)));
    }

    @Override
    public void updateBudget(DynamicObject bill, String operateKey) {
        Map<String, String> regItems = getRegItems(bill);
        List<DynamicObject> records = new ArrayList<>();
        // The operation key is tested against take first, then exec, then return-and-clear. A key
        // that matches none, or a bill type with no registration, changes nothing and saves an
        // empty array.
        if (operateKey.equals(regItems.get(BillFieldTypeEnum.TAKE_OPERATION.getNumber()))) {
            for (BudgetRegValue value : getRegValues(bill, regItems)) {
                addToBudgetCtrl(value.getProjectValue(), value.getBudgetItemValue(), value.getAmountValue(), BudgetControlTypeEnum.TAKEOPERATION);
                records.add(createRecord(bill, value, BudgetControlTargetEnum.BUDGETOCCUPY, BudgetControlTypeEnum.TAKEOPERATION, BillFieldTypeEnum.TAKE_OPERATION));
            }
        } else if (operateKey.equals(regItems.get(BillFieldTypeEnum.EXEC_OPERATION.getNumber()))) {
            // 执行时释放本单据的占用
            releaseRecords(bill, BudgetControlTypeEnum.TAKEOPERATION);
            // The values are read again after the release, and each one adds to the used amounts
            // and gets its own record.
            for (BudgetRegValue value : getRegValues(bill, regItems)) {
                addToBudgetCtrl(value.getProjectValue(), value.getBudgetItemValue(), value.getAmountValue(), BudgetControlTypeEnum.EXECOPERATION);
                records.add(createRecord(bill, value, BudgetControlTargetEnum.BUDGETUSE, BudgetControlTypeEnum.EXECOPERATION, BillFieldTypeEnum.EXEC_OPERATION));
            }
        } else if (operateKey.equals(regItems.get(BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber()))) {
            // Releases every effective record of the bill, whether take or exec, and creates no
            // new ones.
            releaseRecords(bill, null);
        }
        // New records are saved only after all control updates, and they carry effective set to
        // true.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * @Description: 单据类型的预算登记项：字段类型或操作类型 -> 字段标识或操作标识
     */
    private static Map<String, String> getRegItems(DynamicObject bill) {
        Map<String, String> regItems = new HashMap<>(16);
        // The registration is found by the bill's entity name.
        QFilter billTypeFilter = new QFilter("billtype", "=", bill.getDynamicObjectType().getName());
        DynamicObject register = BusinessDataServiceHelper.loadSingle("pmbs_budgetregist", new QFilter[]{billTypeFilter});
        if (register != null) {
            QFilter bizUnitIdFilter = new QFilter("bizunitid", "=", register.getPkValue());
            for (DynamicObject regItem : BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "type,number", new QFilter[]{bizUnitIdFilter})) {
                // putIfAbsent keeps the first item loaded for each type, so duplicates of a type
                // are ignored.
                regItems.putIfAbsent(regItem.getString("type"), regItem.getString("number"));
            }
        }
        return regItems;
    }

    /**
     * @Description: 单据的预算登记取值：金额字段在分录上时每行一个，否则整单一个；没有预算登记时为空
     */
    private static List<BudgetRegValue> getRegValues(DynamicObject bill, Map<String, String> regItems) {
        List<BudgetRegValue> values = new ArrayList<>();
        String amountKey = regItems.get(BillFieldTypeEnum.AMOUNT.getNumber());
        // Without a registered amount field, no values are produced and take or exec change
        // nothing.
        if (amountKey != null) {
            int dot = amountKey.indexOf('.');
            // An amount key like "entry.field" yields one value for each row of that entry. A
            // header key yields a single value from the bill itself.
            List<DynamicObject> rows = dot < 0 ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(amountKey.substring(0, dot));
            for (DynamicObject row : rows) {
                values.add(new BudgetRegValue((DynamicObject) getRegValue(bill, row, regItems, BillFieldTypeEnum.PROJECT),
                        (BigDecimal) getRegValue(bill, row, regItems, BillFieldTypeEnum.AMOUNT),
                        (DynamicObject) getRegValue(bill, row, regItems, BillFieldTypeEnum.CURRENCY),
                        (Date) getRegValue(bill, row, regItems, BillFieldTypeEnum.BIZDATE),
                        (DynamicObject) getRegValue(bill, row, regItems, BillFieldTypeEnum.BUDGETITEM)));
            }
        }
        return values;
    }

    /**
     * @Description: 登记字段的值：分录字段"entry.field"取自该行，表头字段取自单据
     */
    private static Object getRegValue(DynamicObject bill, DynamicObject row, Map<String, String> regItems, BillFieldTypeEnum fieldType) {
        String key = regItems.get(fieldType.getNumber());
        if (key == null) {
            return null;
        }
        int dot = key.indexOf('.');
        // Header keys are always read from the bill. For entry keys only the text after the first
        // dot is used, read from the row being processed.
        return dot < 0 ? bill.get(key) : row.get(key.substring(dot + 1));
    }

    /**
     * @Description: 占用计入占用金额，执行计入使用金额：项目预算控制表及其预算项明细
     */
    private static void addToBudgetCtrl(DynamicObject project, DynamicObject budgetItem, BigDecimal amount, BudgetControlTypeEnum controlType) {
        boolean isTake = controlType == BudgetControlTypeEnum.TAKEOPERATION;
        QFilter tProjectFilter = new QFilter("tproject", "=", project.getPkValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tProjectFilter});
        // A project without a total budget control is left unchanged, and no error is raised.
        if (totalBudgetCtrl == null) {
            return;
        }
        String totalField = isTake ? "toccupyamt" : "tusageamt";
        // Example: toccupyamt 0 plus a take of 300 gives 300. A release passes a negative amount,
        // which brings it back to 0.
        totalBudgetCtrl.set(totalField, totalBudgetCtrl.getBigDecimal(totalField).add(amount));
        String detailField = isTake ? "occupyamt" : "usageamt";
        for (DynamicObject detail : totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail")) {
            DynamicObject budget = detail.getDynamicObject("budget");
            // Every detail row whose budget item matches gets the amount. A null budget item
            // changes only the total.
            if (budget != null && budgetItem != null && Objects.equals(budget.getPkValue(), budgetItem.getPkValue())) {
                detail.set(detailField, detail.getBigDecimal(detailField).add(amount));
            }
        }
        SaveServiceHelper.update(totalBudgetCtrl);
    }

    /**
     * @Description: 把单据生效的（或只该控制类型的）预算执行明细从控制表中扣回，并置为失效
     */
    private static void releaseRecords(DynamicObject bill, BudgetControlTypeEnum onlyControlType) {
        // Only effective records of this bill are read, matched on billid as a string.
        QFilter recordFilter = new QFilter("billid", "=", bill.getPkValue().toString()).and("iseffect", "=", true);
        if (onlyControlType != null) {
            recordFilter.and("controltype", "=", onlyControlType.getValue());
        }
        DynamicObject[] records = BusinessDataServiceHelper.load("pmas_budgetexerecord", "", recordFilter.toArray());
        for (DynamicObject record : records) {
            // Any stored control type other than "take" is released as exec.
            BudgetControlTypeEnum controlType = BudgetControlTypeEnum.TAKEOPERATION.getValue().equals(record.getString("controltype"))
                    ? BudgetControlTypeEnum.TAKEOPERATION : BudgetControlTypeEnum.EXECOPERATION;
            // The negated amount undoes exactly what the take or exec added to the totals and
            // detail rows.
            addToBudgetCtrl(record.getDynamicObject("project"), record.getDynamicObject("probudget"), record.getBigDecimal("amount").negate(), controlType);
            // Marking the record ineffective keeps a later release from subtracting it a second
            // time.
            record.set("iseffect", false);
        }
        SaveServiceHelper.update(records);
    }

    /**
     * Builds one effective execution record stamped with the current time. The bill must already
     * have a primary key, because billid is its string form.
     */
    private static DynamicObject createRecord(DynamicObject bill, BudgetRegValue value, BudgetControlTargetEnum opType,
                                              BudgetControlTypeEnum controlType, BillFieldTypeEnum opAction) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
        record.set("optype", opType.getValue());
        record.set("controltype", controlType.getValue());
        record.set("opaction", opAction.getNumber());
        record.set("billid", bill.getPkValue().toString());
        record.set("bizbillmark", bill.getDynamicObjectType().getName());
        record.set("billno", bill.getString("billno"));
        record.set("amount", value.getAmountValue());
        record.set("project", value.getProjectValue());
        record.set("probudget", value.getBudgetItemValue());
        record.set("bizdate", value.getBizDateValue());
        record.set("currency", value.getCurrencyValue());
        record.set("optime", new Date());
        record.set("iseffect", true);
        return record;
    }
}
