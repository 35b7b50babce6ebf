/*
 * Prepares and posts a budget data initialization bill for a project. checkProject rejects a
 * project that already has such a bill or has no effective external budget. loadDataByProject
 * copies that budget's item tree into the form's "treeentryentity" with fresh ids and relinked
 * parents. While the user edits, collectInitAmt/updateParentAmt roll an amount up through the
 * ancestors, and autoSumInitAmount totals the leaf rows into the header. updateBudgetCtrl then
 * adds (isAdd true) or subtracts (false) the bill's amounts in the project total and yearly budget
 * control records, and afterwards writes or voids the matching execution records. The form-side
 * methods share state only through the view's model and that tree entry.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;

/**
 * @Description: 预算数据初始化辅助类
 */
public class BudgetDataInitHelper {


    /**
     * @Description: 切换项目时进行检查：检查项目是否已有初始化单据 并且项目有没有编制预算或升级
     * @Return Boolean
     */

    public static boolean checkProject(DynamicObject project, IFormView view) {
        // A cleared project passes the check, so the caller can go on and reset the form through
        // loadDataByProject's null branch.
        if (project == null) {
            return true;
        }
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());

        // Any existing init bill for the same project blocks a second one, whatever its status,
        // because the filter is on the project alone.
        DynamicObject budgetDataInit = BusinessDataServiceHelper.loadSingle("budget_data_init", new QFilter[]{projectFilter});
        if (budgetDataInit != null) {
            view.showTipNotification(ResManager.loadKDString("项目已编制初始化录入单据，请在原单据上修改。", "BudgetDataInitHelper_0", "pmgt-pmco-business"));
            return false;
        }
        //校验预算是否升级 是否编制预算
        boolean hasProBudgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(project.getLong("id"));
        // These three filters are the same ones loadDataByProject uses to find the template
        // budget: effective, same project, external source type.
        QFilter isValidFilter = new QFilter("isvalid", "=", "1");
        QFilter budgetProjectFilter = new QFilter("project", "=", project.getPkValue());

        QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject validBudget = BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[]{isValidFilter, budgetProjectFilter, outBudgetItemFilter});


        // Both conditions must hold. The project must pass the new budget control check and also
        // have an effective external budget, so a project that passes here gives loadDataByProject
        // a budget to copy.
        if (!hasProBudgetCtrl || validBudget == null) {
            view.showTipNotification(ResManager.loadKDString("项目尚未编制预算或未预算升级，无法初始化。", "BudgetDataInitHelper_1", "pmgt-pmco-business"));
            return false;
        }

        return true;
    }

    /**
     * @Description: 选择项目后加载项目数据到界面上
     */
    public static void loadDataByProject(DynamicObject project, IFormView view) {
        // Called after checkProject has accepted the project. It fills the header amounts and
        // rebuilds the tree entry from the project's effective budget.
        IDataModel model = view.getModel();
        if (project == null) {
            // A null project resets every header amount to zero, clears stage and year and empties
            // the tree.
            model.setValue("projcetbugamt", BigDecimal.ZERO);
            model.setValue("prooutbudgetsumamt", BigDecimal.ZERO);
            model.setValue("proyearbudgetamt", BigDecimal.ZERO);
            model.setValue("outamount", BigDecimal.ZERO);
            model.setValue("initoccupyamt", BigDecimal.ZERO);
            model.setValue("inituseamt", BigDecimal.ZERO);
            model.setValue("budgetstage", null);
            model.setValue("year", null);
            model.deleteEntryData("treeentryentity");
        } else {
            //获取项目总预算
            QFilter tProjectFilter = new QFilter("tproject", "=", project.getPkValue());
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tProjectFilter});
            if (totalBudgetCtrl == null) {
                // 如果 totalBudgetCtrl 为空，就不对界面进行后续加载了。
                return;
            }
            // The project approved amount and total budget amount come from the total budget
            // control record. They stay set even if the budget lookup below fails.
            model.setValue("projcetbugamt", totalBudgetCtrl.getBigDecimal("proappamt"));
            model.setValue("prooutbudgetsumamt", totalBudgetCtrl.getBigDecimal("tbudgetamt"));

            //找出项目下 生效的项目预算明细
            QFilter isValidFilter = new QFilter("isvalid", "=", "1");
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject validBudget = BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[]{isValidFilter, projectFilter, outBudgetItemFilter});

            // Without an effective budget, only the budget-derived fields are cleared.
            // projcetbugamt and prooutbudgetsumamt keep the values just written.
            if (validBudget == null) {
                view.showTipNotification(ResManager.loadKDString("项目尚未编制预算或未预算升级，无法初始化。", "BudgetDataInitHelper_1", "pmgt-pmco-business"));
                //需要清空表头数据
                clearDataWithProjectYear(view);
                return;
            }

            model.setValue("year", validBudget.get("year"));
            // The old rows are removed before new ones are added, so switching projects replaces
            // the tree and does not append to it.
            model.deleteEntryData("treeentryentity");
            model.setValue("budgetstage", validBudget.get("budgetstage"));
            model.setValue("proyearbudgetamt", validBudget.get("totalyearamt"));
            model.setValue("outamount", validBudget.get("totalamount"));
            //构造 数据初始化界面entryEntity
            DynamicObjectCollection budgetEntry = validBudget.getDynamicObjectCollection("treeentryentity");
            DynamicObjectCollection budgetInitEntry = model.getEntryEntity("treeentryentity");


            // Maps each source budget row id to the id generated for its copy. The pid fix-up
            // below uses it.
            HashMap<Long, Long> idMaps = new HashMap<>(16);
            // One id is generated per source row in a single batch. They are used in source order
            // through the counter i.
            long[] ids = DB.genLongIds("t_pmco_budget_init_entry", budgetEntry.size());
            int i = 0;
            for (DynamicObject budget : budgetEntry) {
                DynamicObject initEntry = new DynamicObject(budgetInitEntry.getDynamicObjectType());
                Long pkValue = (Long) budget.getPkValue();
                idMaps.put(pkValue, ids[i]);
                // The new row's key is set before it is added, so idMaps already knows every new
                // id when pids are remapped.
                model.getDataEntityType().getPrimaryKey().setValueFast(initEntry, ids[i]);
                i++;
                initEntry.set("seq", budget.get("seq"));
                // This pid still holds a source row id at this point. The loop below rewrites it.
                initEntry.set("pid", budget.get("pid"));
                initEntry.set("probudgetitem", budget.get("projectbudgetitem"));
                initEntry.set("budgetamt", budget.get("itemtotalamount"));
                initEntry.set("yearbudgetamt", budget.get("budgetamount"));
                // id 已提前生成，用于修正 pid
                budgetInitEntry.add(initEntry);
            }

            // 修正pid
            for (DynamicObject initEntry : budgetInitEntry) {
                // Example: source rows A(id 100, pid 0) and B(id 101, pid 100) get new ids 9001
                // and 9002. B's pid 100 maps to 9001. A's pid 0 has no mapping and stays 0, so A
                // remains a root, as does any row whose parent is missing from the source entry.
                Long newPid = idMaps.get(initEntry.getLong("pid"));
                initEntry.set("pid", newPid == null ? 0L : newPid);
            }
            TreeEntryGrid entryTree = view.getControl("treeentryentity");
            // The tree is shown fully expanded, so every child row is visible for entry.
            entryTree.setCollapse(false);
            // The entry cache is refreshed first and the grid redrawn after, so the grid shows the
            // rows added directly to the collection.
            model.updateEntryCache(budgetInitEntry);
            view.updateView("treeentryentity");
            // 目的是将父节点的可录入 的金额字段禁用
            Set<Long> parentSet = budgetInitEntry.stream().map(dyn -> dyn.getLong("pid")).collect(Collectors.toSet());
            // A row whose id appears as some row's pid is a parent. It is marked non-leaf and its
            // two init amount cells are locked, because updateParentAmt fills them from the
            // children. Rows not referenced as a parent stay editable leaves.
            for (int index = 0; index < budgetInitEntry.size(); index++) {
                DynamicObject initEntry = budgetInitEntry.get(index);
                long id = initEntry.getLong("id");
                if (parentSet.contains(id)) {
                    model.setValue("leaf", false, index);
                    view.setEnable(Boolean.FALSE, index, "entryinitoccupyamt", "entryinituseamt");
                } else {
                    model.setValue("leaf", true, index);
                    view.setEnable(Boolean.TRUE, index, "entryinitoccupyamt", "entryinituseamt");
                }
            }
        }
    }

    /**
     * Resets only the fields taken from the effective budget and the init totals, and empties the
     * tree. It leaves year, projcetbugamt and prooutbudgetsumamt untouched.
     */
    public static void clearDataWithProjectYear(IFormView view) {
        IDataModel model = view.getModel();
        model.setValue("outamount", BigDecimal.ZERO);
        model.setValue("budgetstage", null);
        model.setValue("proyearbudgetamt", BigDecimal.ZERO);
        model.setValue("initoccupyamt", BigDecimal.ZERO);
        model.setValue("inituseamt", BigDecimal.ZERO);
        model.deleteEntryData("treeentryentity");
    }

    /**
     * @Description: 汇总子节点 更新到父节点
     */
    public static void collectInitAmt(String key, IFormView view) {
        // key is the amount field that was edited. Only the first selected row is rolled up, so
        // the edited row must be the selected one. With no selection nothing happens.
        TreeEntryGrid treeEntryGrid = view.getControl("treeentryentity");
        int[] selectRows = treeEntryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("treeentryentity");
        if (selectRows.length > 0) {
            // The edited row itself keeps the value the user typed. Only its ancestors are
            // recomputed.
            updateParentAmt(entryEntity.get(selectRows[0]), entryEntity, key, view);
        }


    }

    /**
     * Climbs one level per call until it reaches a row with pid 0, then redraws the tree. If a pid
     * matches no row, the climb stops there without a redraw.
     */
    public static void updateParentAmt(DynamicObject row, DynamicObjectCollection treeEntryEntity, String amtName, IFormView view) {
        IDataModel model = view.getModel();
        long pid = row.getLong("pid");
        if (pid == 0) {
            view.updateView("treeentryentity");
            return;
        }
        // 找出父节点
        Optional<DynamicObject> optional = treeEntryEntity.stream().filter(dyn -> dyn.getLong("id") == pid).findFirst();
        if (optional.isPresent()) {
            DynamicObject parent = optional.get();
            // 找出所有子节点 求和
            BigDecimal childSummary = treeEntryEntity.stream().filter(dyn -> dyn.getLong("pid") == parent.getLong("id")).map(dyn -> dyn.getBigDecimal(amtName)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // The parent row is written directly on the data object, wrapped in the model's init
            // mode rather than done through setValue.
            model.beginInit();
            parent.set(amtName, childSummary);
            model.endInit();
            // 递归更新父节点
            updateParentAmt(parent, treeEntryEntity, amtName, view);
        }

    }


    /**
     * @Description: 汇总叶子分录的初始占用和初始使用金额到表头
     */
    public static void autoSumInitAmount(IFormView view) {
        // Only leaf rows are summed, because parent rows already hold their children's totals.
        // Example: a parent of 50 over leaves 30 and 20 gives a header of 50, not 100.
        IDataModel model = view.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");

        BigDecimal initOccupyAmt = entryEntity.stream().filter(dyn -> dyn.getBoolean("leaf")).map(dyn -> dyn.getBigDecimal("entryinitoccupyamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal initUseAmt = entryEntity.stream().filter(dyn -> dyn.getBoolean("leaf")).map(dyn -> dyn.getBigDecimal("entryinituseamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("initoccupyamt", initOccupyAmt);
        model.setValue("inituseamt", initUseAmt);

    }

    /**
     * @Description: 将初始化金额累加到（或扣减自）项目预算控制表、年度预算控制表及其明细
     */
    public static void updateBudgetCtrl(DynamicObject data, boolean isAdd) {
        // The same amounts are applied with the opposite sign depending on isAdd, so an add
        // followed by a subtract restores the control records.
        DynamicObject project = data.getDynamicObject("project");
        //最新的项目预算控制表
        QFilter tProjectFilter = new QFilter("tproject", "=", project.getPkValue());
        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tProjectFilter});
        // Without a total budget control record, nothing is changed: not the yearly record, and no
        // execution records.
        if (totalBudgetCtrl == null) {
            // 如果 totalBudgetCtrl 为空，不更新预算控制表
            return;
        }

        // 项目预算控制表更新
        BigDecimal initOccupyAmt = data.getBigDecimal("initoccupyamt");
        BigDecimal tOccupyAmt = totalBudgetCtrl.getBigDecimal("toccupyamt");
        BigDecimal initUseAmt = data.getBigDecimal("inituseamt");
        BigDecimal tUseAmt = totalBudgetCtrl.getBigDecimal("tusageamt");
        if (isAdd) {
            totalBudgetCtrl.set("toccupyamt", tOccupyAmt.add(initOccupyAmt));
            totalBudgetCtrl.set("tusageamt", tUseAmt.add(initUseAmt));
        } else {
            totalBudgetCtrl.set("toccupyamt", tOccupyAmt.subtract(initOccupyAmt));
            totalBudgetCtrl.set("tusageamt", tUseAmt.subtract(initUseAmt));
        }
        DynamicObjectCollection initEntry = data.getDynamicObjectCollection("treeentryentity");
        // Rows are keyed by project budget item id. A duplicate item keeps the first row. Parent
        // rows are keyed too, so a detail for a parent item receives that row's rolled-up amount.
        Map<Long, DynamicObject> budgetItemMap = initEntry.stream().collect(Collectors.toMap(dyn -> dyn.getDynamicObject("probudgetitem").getLong("id"), dyn -> dyn, (existing, replacement) -> existing));
        DynamicObjectCollection details = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");
        // 项目预算控制表对应的项目预算明细累加
        for (DynamicObject detail : details) {
            DynamicObject budget = detail.getDynamicObject("budget");
            Long budgetId = budget.getLong("id");
            // Detail lines whose budget item does not appear in the bill keep their amounts
            // unchanged.
            if (budgetItemMap.containsKey(budgetId)) {
                DynamicObject initData = budgetItemMap.get(budgetId);
                BigDecimal entryInitOccupyAmt = initData.getBigDecimal("entryinitoccupyamt");
                BigDecimal occupyAmt = detail.getBigDecimal("occupyamt");
                BigDecimal entryInitUseAmt = initData.getBigDecimal("entryinituseamt");
                BigDecimal useAmt = detail.getBigDecimal("usageamt");

                if (isAdd) {
                    detail.set("occupyamt", occupyAmt.add(entryInitOccupyAmt));
                    detail.set("usageamt", useAmt.add(entryInitUseAmt));
                } else {
                    detail.set("occupyamt", occupyAmt.subtract(entryInitOccupyAmt));
                    detail.set("usageamt", useAmt.subtract(entryInitUseAmt));
                }
            }
        }

        // The total record is saved before the yearly lookup. If no yearly record exists, this
        // update stands, but no execution records are written or voided.
        SaveServiceHelper.update(totalBudgetCtrl);


        // 年度预算控制表更新（只更新使用金额）
        QFilter projectFilter = new QFilter("yproject", "=", project.getPkValue());
        QFilter budgetTypeFilter = new QFilter("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // The bill's year date is reduced to its four-digit year and matched against YEAR(yyear).
        // Example: a bill year of any date in 2023 matches yearly records whose yyear falls in
        // 2023.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        // 获取Date对象中的年份部分
        Date billYear = data.getDate("year");
        int year = Integer.parseInt(sdf.format(billYear));
        QFilter yearFilter = new QFilter("YEAR(yyear)", "=", year);
        DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl", new QFilter[]{budgetTypeFilter, projectFilter, yearFilter});
        // 如果对应的项目年度预算控制表不存在 也需结束当前更新
        if (yearBudgetCtrl == null) {
            return;
        }
        // At the yearly level only the used amount changes. The occupied amount is not applied
        // here.
        BigDecimal yUseAmt = yearBudgetCtrl.getBigDecimal("yusageamt");
        if (isAdd) {
            yearBudgetCtrl.set("yusageamt", yUseAmt.add(initUseAmt));
        } else {
            yearBudgetCtrl.set("yusageamt", yUseAmt.subtract(initUseAmt));
        }
        DynamicObjectCollection yearDetails = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");
        for (DynamicObject detail : yearDetails) {
            DynamicObject budget = detail.getDynamicObject("budget");
            Long budgetId = budget.getLong("id");
            // As above, only detail lines whose budget item is on the bill are adjusted, using the
            // row's entryinituseamt.
            if (budgetItemMap.containsKey(budgetId)) {
                DynamicObject initData = budgetItemMap.get(budgetId);
                BigDecimal entryInitUseAmt = initData.getBigDecimal("entryinituseamt");
                BigDecimal useAmt = detail.getBigDecimal("usageamt");

                if (isAdd) {
                    detail.set("usageamt", useAmt.add(entryInitUseAmt));
                } else {
                    detail.set("usageamt", useAmt.subtract(entryInitUseAmt));
                }
            }
        }
        SaveServiceHelper.update(yearBudgetCtrl);


        // Execution records are handled only after both control records are saved, so they are not
        // created or voided when either lookup returned early.
        if (isAdd) {
            // 记录预算执行明细
            logBudgetRecord(data);
        } else {
            // 作废预算执行明细
            invalidBudgetRecord(data);
        }

    }

    /**
     * @Description: 记录预算执行明细
     */
    public static void logBudgetRecord(DynamicObject data) {
        // One shared timestamp gives every record the same bizdate, month and quarter. These are
        // taken from the current time, not from the bill's year.
        Date bizDate = new Date();
        //计算当前月份和季度
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizDate);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Example: month 8 gives (8 - 1) / 3 + 1 = 3, so August is quarter 3.
        int quarter = ((month - 1) / 3) + 1;

        // Only used for its display name, which goes into each record's bizbillname.
        MainEntityType dt = EntityMetadataCache.getDataEntityType("budget_data_init");

        DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("treeentryentity");
        List<DynamicObject> budgetExeRecordList = new ArrayList<>();
        for (DynamicObject entity : entryEntity) {
            BigDecimal occupyAmt = entity.getBigDecimal("entryinitoccupyamt");
            BigDecimal useAmt = entity.getBigDecimal("entryinituseamt");
            // Each entry row gives up to two records: one for a positive occupy amount and one for
            // a positive use amount. Zero or negative amounts produce no record.
            if (occupyAmt.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject occupyBudgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
                // Occupy records use the TAKEOPERATION control type. Use records use
                // EXECOPERATION.
                occupyBudgetExeRecord.set("optype", BudgetControlTargetEnum.BUDGETOCCUPY.getValue());
                occupyBudgetExeRecord.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
                occupyBudgetExeRecord.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                occupyBudgetExeRecord.set("project", data.get("project"));

                occupyBudgetExeRecord.set("probudget", entity.get("probudgetitem"));
                occupyBudgetExeRecord.set("controltype", BudgetControlTypeEnum.TAKEOPERATION.getValue());
                // The year field gets the full current date, not the bill's year field.
                occupyBudgetExeRecord.set("year", calendar.getTime());
                occupyBudgetExeRecord.set("quarter", quarter);
                occupyBudgetExeRecord.set("month", month);

                occupyBudgetExeRecord.set("bizdate", bizDate);
                occupyBudgetExeRecord.set("bizbillmark", "budget_data_init");
                occupyBudgetExeRecord.set("bizbillname", dt.getDisplayName());
                occupyBudgetExeRecord.set("billid", data.getPkValue());
                occupyBudgetExeRecord.set("billno", data.get("billno"));
                occupyBudgetExeRecord.set("currency", data.get("currency"));
                occupyBudgetExeRecord.set("amount", entity.getBigDecimal("entryinitoccupyamt"));
                occupyBudgetExeRecord.set("oricurrency", data.get("currency"));
                occupyBudgetExeRecord.set("oriamount", entity.getBigDecimal("entryinitoccupyamt"));
                occupyBudgetExeRecord.set("org", data.get("org"));
                occupyBudgetExeRecord.set("bizuser", data.get("creator"));
                occupyBudgetExeRecord.set("optime", new Date());
                // Records start as effective. invalidBudgetRecord later finds them by billid and
                // this flag.
                occupyBudgetExeRecord.set("iseffect", true);

                budgetExeRecordList.add(occupyBudgetExeRecord);
            }

            if (useAmt.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject useBudgetExeRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pmas_budgetexerecord"));
                useBudgetExeRecord.set("optype", BudgetControlTargetEnum.BUDGETUSE.getValue());
                useBudgetExeRecord.set("opaction", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
                useBudgetExeRecord.set("budgettype", BudgetSourceTypeEnum.OUT.getValue());
                useBudgetExeRecord.set("project", data.get("project"));

                useBudgetExeRecord.set("probudget", entity.get("probudgetitem"));
                useBudgetExeRecord.set("controltype", BudgetControlTypeEnum.EXECOPERATION.getValue());
                useBudgetExeRecord.set("year", calendar.getTime());
                useBudgetExeRecord.set("quarter", quarter);
                useBudgetExeRecord.set("month", month);

                useBudgetExeRecord.set("bizdate", bizDate);
                useBudgetExeRecord.set("bizbillmark", "budget_data_init");
                useBudgetExeRecord.set("bizbillname", dt.getDisplayName());
                useBudgetExeRecord.set("billid", data.getPkValue());
                useBudgetExeRecord.set("billno", data.get("billno"));
                useBudgetExeRecord.set("currency", data.get("currency"));
                useBudgetExeRecord.set("amount", entity.getBigDecimal("entryinituseamt"));
                useBudgetExeRecord.set("oricurrency", data.get("currency"));
                useBudgetExeRecord.set("oriamount", entity.getBigDecimal("entryinituseamt"));
                useBudgetExeRecord.set("org", data.get("org"));
                useBudgetExeRecord.set("bizuser", data.get("creator"));
                useBudgetExeRecord.set("optime", new Date());
                useBudgetExeRecord.set("iseffect", true);

                budgetExeRecordList.add(useBudgetExeRecord);
            }

        }
        // All records are saved in one call. When no row has a positive amount, the array is
        // empty.
        SaveServiceHelper.save(budgetExeRecordList.toArray(new DynamicObject[0]));
    }

    /**
     * @Description: 作废预算执行明细
     */
    public static void invalidBudgetRecord(DynamicObject data) {
        // Matches on the bill's primary key as a string, and only on records still effective, so
        // records voided earlier are not touched again.
        QFilter billIdFilter = new QFilter("billid", "=", data.getPkValue().toString());
        QFilter effectFilter = new QFilter("iseffect", "=", true);

        // Only the iseffect field is loaded, because that is the only field changed before saving.
        DynamicObject[] recordList = BusinessDataServiceHelper.load("pmas_budgetexerecord", "iseffect", new QFilter[]{billIdFilter, effectFilter});
        for (DynamicObject record : recordList) {
            // Records are marked not effective, not deleted. A later logBudgetRecord for the same
            // bill adds new effective records next to them.
            record.set("iseffect", false);
        }
        SaveServiceHelper.update(recordList);
    }


}
