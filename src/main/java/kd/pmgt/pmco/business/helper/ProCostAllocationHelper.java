/*
 * Fills the cost allocation bill's detail entry (procostalldetail) and each detail row's source
 * rows (costsourceentity) from a project's budget execution data, then keeps totals, row colours
 * and selection in step with them. autoFetch is the entry point: it clears the entry and chooses a
 * path from the project's budget-control mode. It loads either execution records (new mode) or
 * budget perform entries (old mode) and passes them down through the per-project builder, the
 * per-budget builder and the source-row builders, each building one level of rows. A colorCache
 * map, keyed by project budget id, is filled while rows are built and read by colorPaint
 * afterwards, so building must come before painting. Each source row offers its executed amount
 * minus what checked allocation bills have already split for the same source id.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.business.helper.CostItemHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetControlTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers with no state of their own; each method takes the form view and works through its
 * model and controls.
 */
public class ProCostAllocationHelper {
    /**
     * 打开其它单据页面
     * @param index 来源单据体行号
     * @param formView 页面
     */
    public static void openOtherView(int index, IFormView formView) {
        IDataModel model = formView.getModel();
        String formId = null;
        Object billId = null;
        // Reads the source row at the given index; its sourceid holds a performentry row id in old
        // mode or a pmas_budgetexerecord id in new mode, matching how the builders below filled
        // it.
        DynamicObject row = model.getEntryRowEntity("costsourceentity", index);
        long sourceId = row.getLong("sourceid");
        DynamicObject sourceBudget = row.getDynamicObject("sourcebudget");
        if (sourceBudget == null) {
            return;
        }
        // Reloads the budget by primary key from pmas_projectbudget so its project can be read.
        sourceBudget = BusinessDataServiceHelper.loadSingle(sourceBudget.getPkValue(), "pmas_projectbudget");
        DynamicObject pro = sourceBudget.getDynamicObject("project");
        if (pro == null) {
            return;
        }
        // The project's budget-control mode decides how sourceid is turned into a form id and a
        // bill id.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) pro.getPkValue());
        if (!isNew) {
            QFilter performEntryIdFilter = new QFilter("performentry.id", "=", sourceId);
            // Loads the budget that owns a perform entry with this id, with only bill type and
            // bill id; the loop below picks the entry whose id equals sourceid.
            DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget", "performentry.billtype, performentry.billid", performEntryIdFilter.toArray());
            if (projectBudget == null) {
                return;
            }
            DynamicObjectCollection performEntries = projectBudget.getDynamicObjectCollection("performentry");
            for (DynamicObject performEntry : performEntries) {
                if (Long.parseLong(performEntry.getPkValue().toString()) != sourceId) {
                    continue;
                }
                // The bill type's primary key serves as the form id to open.
                formId = performEntry.getDynamicObject("billtype").getPkValue().toString();
                billId = performEntry.getLong("billid");
                break;
            }
        } else {
            // In new mode sourceid is the execution record's primary key; bizbillmark gives the
            // form id, and billid is stored as text, so it is parsed to a long.
            DynamicObject performRecord = BusinessDataServiceHelper.loadSingle(sourceId, "pmas_budgetexerecord");
            formId = performRecord.getString("bizbillmark");
            billId = Long.parseLong(performRecord.getString("billid"));
        }
        // Stops when no form id was found, for example when no perform entry matched sourceid.
        if (StringUtils.isEmpty(formId)) {
            return;
        }
        // Nothing is opened when no bill with that id exists under the form.
        boolean exists = QueryServiceHelper.exists(formId, billId);
        if (!exists) {
            return;
        }
        // Shows the source bill in view status on a new main tab.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(billId);
        parameter.setStatus(OperationStatus.VIEW);
        formView.showForm(parameter);
    }

    /**
     * 根据项目预算的费用项目个数设置行背景色
     * @param row 行号
     * @param colorCache 费用项目是否高于1个
     * @param formView 页面
     */
    public static void colorPaint(int row, Map<Long, Boolean> colorCache, IFormView formView) {
        EntryGrid proCostDetailControl = formView.getControl("procostalldetail");
        DynamicObject projectBudget = (DynamicObject) formView.getModel().getValue("probudget", row);
        // A row with no project budget is set to white, whatever the cache holds.
        if (projectBudget == null) {
            proCostDetailControl.setRowBackcolor("#ffffff", new int[]{row});
            return;
        }
        long projectBudgetId = Long.parseLong(projectBudget.getPkValue().toString());
        Boolean toPaintRed = colorCache.getOrDefault(projectBudgetId, false);
        // Rows whose budget is flagged true are painted red. Every other row is reset to white.
        proCostDetailControl.setRowBackcolor(toPaintRed ? "#ff0000" : "#ffffff", new int[]{row});
    }

    /**
     * 拆分费用项目有超过1个的时候进行标色
     * @param formView 页面
     */
    public static void loadColorPaint(IFormView formView) {
        IDataModel model = formView.getModel();
        int entryRowCount = model.getEntryRowCount("procostalldetail");
        // The cache grows across the loop; once a budget id is set true it stays true for later
        // rows of the same budget.
        Map<Long, Boolean> colorCache = new HashMap<>();
        for (int row = 0; row < entryRowCount; row++) {
            // A row with no budget looks up cost items with budget id 0.
            long projectBudgetId = 0L;
            DynamicObject projectBudget = (DynamicObject) model.getValue("probudget", row);
            if (projectBudget != null) {
                projectBudgetId = Long.parseLong(projectBudget.getPkValue().toString());
            }
            DynamicObject costDimension = (DynamicObject) model.getValue("costdimension");
            // The header project must be set, since its primary key is read unconditionally below.
            DynamicObject project = (DynamicObject) model.getValue("project");
            // A bill without a cost dimension queries cost items with dimension id 0.
            Set<Long> costItems = CostItemHelper.getCostItemsByProBudget(projectBudgetId, Long.parseLong(project.getPkValue().toString()), costDimension == null ? 0L : Long.parseLong(costDimension.getPkValue().toString()));
            // Only more than one cost item flags the budget; with one or none the cache is left
            // unchanged.
            if (costItems.size() > 1) {
                colorCache.put(projectBudgetId, true);
            }
            // Each row is painted right after its lookup, so it sees flags set by itself and by
            // earlier rows.
            colorPaint(row, colorCache, formView);
        }
    }

    /**
     * 选择单据体中第一行
     * @param entryFormId 单据体标识
     * @param formView 页面
     */
    public static void selectFirstRow(String entryFormId, IFormView formView) {
        IDataModel model = formView.getModel();
        // Row 0 is selected only when the entry's data collection has at least one row.
        DynamicObjectCollection entities = model.getDataEntity(true).getDynamicObjectCollection(entryFormId);
        EntryGrid proCostSplitEntryControl = formView.getControl(entryFormId);
        if (!entities.isEmpty()) {
            proCostSplitEntryControl.selectRows(0);
        }
    }

    /**
     * 构建老项目预算里面的执行记录
     * @param projectBudget 项目预算
     * @param performEntry 项目预算单据体中的单个执行记录
     * @param subCostSourceEntity 来源单据行
     * @param formView 页面
     */
    public static void buildOldProSubCostSourceEntity(DynamicObject projectBudget, DynamicObject performEntry, DynamicObject subCostSourceEntity, IFormView formView) {
        IDataModel model = formView.getModel();
        // The perform entry's own row id becomes sourceid; the already-split sum below and
        // openOtherView both match on it.
        long sourceBillId = Long.parseLong(performEntry.getPkValue().toString());
        subCostSourceEntity.set("sourceid", sourceBillId);
        subCostSourceEntity.set("sourcenumber", performEntry.getString("billno"));
        subCostSourceEntity.set("sourcename", performEntry.getString("billname"));
        subCostSourceEntity.set("sourcebudget", projectBudget);
        // billamt is the executed amount this source row can split.
        BigDecimal amount = performEntry.getBigDecimal("billamt");
        // 查询同一项目预算、已审核、同一成本维度的成本分摊单
        QFilter budgetItemFilter = new QFilter("procostalldetail.probudget", "=", projectBudget.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject costDimension = (DynamicObject)model.getValue("costdimension");
        // The cost-dimension condition is added only when a dimension is set. Without one, checked
        // allocations of every dimension count.
        if (costDimension != null) {
            billStatusFilter.and("costdimension", "=", costDimension.getPkValue());
        }
        String selectedProperties = "id,procostalldetail.probudget,billstatus,costdimension";
        // The first load returns only matching bill ids; the second load by id with the full
        // entity type brings the nested procostalldetail and costsourceentity rows the sum walks
        // through.
        DynamicObject[] splitCostArray = BusinessDataServiceHelper.load("pmco_procostallocation", selectedProperties,
                            new QFilter[]{budgetItemFilter, billStatusFilter});
        Object[] splitCostIds = Arrays.stream(splitCostArray)
                .map(DataEntityBase::getPkValue).toArray();
        DynamicObjectType splitCostDt = EntityMetadataCache.getDataEntityType("pmco_procostallocation");
        splitCostArray = BusinessDataServiceHelper.load(splitCostIds, splitCostDt);
        // Adds sourcesplitcost over every source row with this sourceid, across all checked
        // allocation bills for this budget and cost dimension (when one is set). Bills not yet
        // checked, such as a draft, are not subtracted.
        BigDecimal splitedAmt = Arrays.stream(splitCostArray)
                .map(it -> it.getDynamicObjectCollection("procostalldetail"))
                .flatMap(Collection::stream)
                .map(it -> it.getDynamicObjectCollection("costsourceentity"))
                .flatMap(Collection::stream)
                .filter(it -> it.getLong("sourceid") == sourceBillId)
                .map(it -> it.getBigDecimal("sourcesplitcost"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 可拆分金额 = 执行金额 - 已经拆分金额
        if (splitedAmt.compareTo(amount) >= 0) {
            // 如果已拆分金额大于等于执行金额，则没有可拆分金额了
            return;
        }

        // Reached only when something is left to split: with amount 1000 and 300 already split,
        // sourcesplitcost becomes 700. When the split total reaches the amount, the method returns
        // before sourceamount and the split fields are set.
        subCostSourceEntity.set("sourceamount", amount);
        subCostSourceEntity.set("sourcesplitedcost", splitedAmt);
        BigDecimal sourceRemindCost = amount.subtract(splitedAmt);
        subCostSourceEntity.set("sourcesplitcost", sourceRemindCost);
        // sourceremindcost equals amount minus split minus sourcesplitcost, which is zero here
        // because the whole remainder is proposed: 1000 − 300 − 700 = 0.
        subCostSourceEntity.set("sourceremindcost", amount.subtract(splitedAmt).subtract(sourceRemindCost));
    }

    /**
     * 构建新项目预算里面的执行记录
     * @param projectBudget 项目预算
     * @param budgetExeRecord 执行记录
     * @param subCostSourceEntity 来源单据行
     * @param formView 页面
     */
    public static void buildNewProSubCostSourceEntity(DynamicObject projectBudget, DynamicObject budgetExeRecord, DynamicObject subCostSourceEntity, IFormView formView) {
        IDataModel model = formView.getModel();
        // The execution record's id becomes sourceid, the same key openOtherView loads from
        // pmas_budgetexerecord in new mode.
        long sourceBillId = Long.parseLong(budgetExeRecord.getPkValue().toString());
        subCostSourceEntity.set("sourceid", sourceBillId);
        subCostSourceEntity.set("sourcenumber", budgetExeRecord.getString("billno"));
        subCostSourceEntity.set("sourcename", budgetExeRecord.getString("billname"));
        subCostSourceEntity.set("sourcebudget", projectBudget);
        // amount on the execution record is the executed amount to split.
        BigDecimal amount = budgetExeRecord.getBigDecimal("amount");
        // 查询同一项目预算、已审核、同一成本维度的成本分摊单
        QFilter budgetItemFilter = new QFilter("procostalldetail.probudget", "=", projectBudget.getPkValue());
        QFilter billStatusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject costDimension = (DynamicObject)model.getValue("costdimension");
        // The cost-dimension condition is added only when a dimension is set. Without one, checked
        // allocations of every dimension count.
        if (costDimension != null) {
            billStatusFilter.and("costdimension", "=", costDimension.getPkValue());
        }
        String selectedProperties = "id,procostalldetail.probudget,billstatus,costdimension";
        // As in the old-mode method, matching bill ids are loaded first, then the full bills with
        // their nested rows.
        DynamicObject[] splitCostArray = BusinessDataServiceHelper.load("pmco_procostallocation", selectedProperties,
                new QFilter[]{budgetItemFilter, billStatusFilter});
        Object[] splitCostIds = Arrays.stream(splitCostArray)
                .map(DataEntityBase::getPkValue).toArray();
        DynamicObjectType splitCostDt = EntityMetadataCache.getDataEntityType("pmco_procostallocation");
        splitCostArray = BusinessDataServiceHelper.load(splitCostIds, splitCostDt);
        // Adds sourcesplitcost from every source row with this record id in the checked bills
        // found above; rows of unchecked bills are not counted.
        BigDecimal splitedAmt = Arrays.stream(splitCostArray)
                .map(it -> it.getDynamicObjectCollection("procostalldetail"))
                .flatMap(Collection::stream)
                .map(it -> it.getDynamicObjectCollection("costsourceentity"))
                .flatMap(Collection::stream)
                .filter(it -> it.getLong("sourceid") == sourceBillId)
                .map(it -> it.getBigDecimal("sourcesplitcost"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 可拆分金额 = 执行金额 - 已经拆分金额
        if (splitedAmt.compareTo(amount) >= 0) {
            // 如果已拆分金额大于等于执行金额，则没有可拆分金额了
            return;
        }

        subCostSourceEntity.set("sourceamount", amount);
        subCostSourceEntity.set("sourcesplitedcost", splitedAmt);
        // Example: amount 500 with 500 already split returns early; with 120 split,
        // sourcesplitcost is 380 and sourceremindcost is 0.
        BigDecimal sourceRemindCost = amount.subtract(splitedAmt);
        subCostSourceEntity.set("sourcesplitcost", sourceRemindCost);
        subCostSourceEntity.set("sourceremindcost", amount.subtract(splitedAmt).subtract(sourceRemindCost));
    }

    /**
     * 根据项目生成成本分摊名称  {项目名称}成本分摊MMdd
     * @param project 项目
     * @param formView 页面
     * @return 分摊名称
     */
    public static String createPlanName(DynamicObject project, IFormView formView) {
        String name = project.getString("name");
        // MMdd gives the two-digit month followed by the two-digit day of the current date.
        SimpleDateFormat sdf = new SimpleDateFormat("MMdd");
        String formatDate = sdf.format(new Date());
        // The localized pattern puts the project name in the first slot and the formatted date in
        // the second.
        String billName = String.format(ResManager.loadKDString("%1$s成本分摊%2$s", "ProCostAllocationHelper_0", "pmgt-pmco-business",
                new Object[0]), name, formatDate);

        IDataEntityProperty billNameProperty = formView.getModel().getDataEntityType().findProperty("billname");
        // billname is read as a TextProp to get its maximum length, which bounds the generated
        // name.
        int limitLength = ((TextProp)billNameProperty).getMaxLenth();
        // Example: with a limit of 10, a 14-character name keeps its first 10 characters and a tip
        // with the limit is shown.
        if (billName.length() > limitLength) {
            billName = billName.substring(0, limitLength);
            formView.showTipNotification(String.format(ResManager.loadKDString("名称超出了最大长度%s，已自动截取。", "ProCostAllocationHelper_1", "pmgt-pmco-business",
                    new Object[0]), limitLength));
        }

        return billName;
    }

    /**
     * 构建新项目预算的成本分摊的来源单据
     * @param projectBudget 项目预算
     * @param proCostSplitEntry 成本单据体
     * @param budgetExeRecords 执行台账
     * @param formView 页面
     */
    public static void buildNewProSubCostSourceEntities(DynamicObject projectBudget, DynamicObject proCostSplitEntry, List<DynamicObject> budgetExeRecords, IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObjectCollection subCostSourceEntities = proCostSplitEntry.getDynamicObjectCollection("costsourceentity");
        // Any source rows already under this detail row are discarded before rebuilding.
        subCostSourceEntities.clear();
        DynamicObject period = (DynamicObject) model.getValue("period");
        for (DynamicObject budgetExeRecord : budgetExeRecords) {
            // autoFetch loads these records without bizdate, which the period check reads;
            // reloading by primary key gets every field.
            budgetExeRecord = BusinessDataServiceHelper.loadSingle(budgetExeRecord.getPkValue(), "pmas_budgetexerecord");

            // With no header period every record is used; with one, records whose bizdate falls
            // after the period end date, compared by day, are skipped.
            if (period != null) {
                // 期末日期
                Date lastDate = period.getDate("enddate");
                // 执行记录上的单据日期
                Date bizDate = budgetExeRecord.getDate("bizdate");

                if (DateUtil.compareByDay(bizDate, lastDate) > 0) {
                    // 如果日期超出期末日期
                    continue;
                }
            }

            // The row is added, filled, then removed again when sourcesplitcost is zero, so only
            // rows with something left to split remain.
            DynamicObject subCostSourceEntity = subCostSourceEntities.addNew();
            buildNewProSubCostSourceEntity(projectBudget, budgetExeRecord, subCostSourceEntity, formView);
            BigDecimal sourceSplitCost = subCostSourceEntity.getBigDecimal("sourcesplitcost");
            if (sourceSplitCost.compareTo(BigDecimal.ZERO) == 0) {
                subCostSourceEntities.remove(subCostSourceEntity);
            }
        }
    }

    /**
     *  设置总拆分成本金额字段
     * @param formView 页面
     */
    public static void calculateTotalCostAmt(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObjectCollection proCostSplitEntryCol = model.getEntryEntity("procostalldetail");
        // Adds costamount over every detail row into costamountsum; an empty entry gives zero.
        BigDecimal costAmountSum = proCostSplitEntryCol.stream()
                .map(entry -> entry.getBigDecimal("costamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        model.setValue("costamountsum", costAmountSum);
    }

    /**
     * 将明细中的行拆分金额之和写到父行的费用中
     * @param parentRowIndex 父行index
     * @param formView 页面
     */
    public static void sumToParentEntry(int parentRowIndex, IFormView formView) {
        IDataModel model = formView.getModel();
        BigDecimal totalAmount = BigDecimal.ZERO;
        // When no row entity is returned for the index, the model is not changed.
        DynamicObject parentRowEntity = model.getEntryRowEntity("procostalldetail", parentRowIndex);
        if (parentRowEntity != null) {
            DynamicObjectCollection childCollection = parentRowEntity.getDynamicObjectCollection("costsourceentity");
            if (childCollection != null && !childCollection.isEmpty()) {
                // Example: source rows of 700 and 300 give a total of 1000.
                for (DynamicObject entry : childCollection) {
                    totalAmount = totalAmount.add( entry.getBigDecimal("sourcesplitcost"));
                }
            }
            BigDecimal costAmt = parentRowEntity.getBigDecimal("costamount");
            // setValue is called only when the sum differs from the current costamount.
            if (costAmt.compareTo(totalAmount) != 0) {
                model.setValue("costamount", totalAmount, parentRowIndex);
            }
        }
    }

    /**
     * 构建老项目预算的成本分摊来源单据
     * @param projectBudget 项目预算
     * @param proCostSplitEntry 成本单据体
     * @param formView 页面
     */
    public static void buildOldProSubCostSourceEntities(DynamicObject projectBudget, DynamicObject proCostSplitEntry, IFormView formView) {
        IDataModel model = formView.getModel();
        // Every perform entry on the budget is checked; only entries passing the status, period
        // and bill-type tests below become source rows.
        DynamicObjectCollection performEntries = projectBudget.getDynamicObjectCollection("performentry");
        DynamicObjectCollection subCostSourceEntities
                = proCostSplitEntry.getDynamicObjectCollection("costsourceentity");
        subCostSourceEntities.clear();
        DynamicObject period = (DynamicObject) model.getValue("period");
        for (DynamicObject performEntry : performEntries) {
            // 只处理状态为“已审核”的执行记录
            if (!StringUtils.equals(performEntry.getString("billstatus"), StatusEnum.CHECKED.getValue())) {
                continue;
            }

            if (period != null) {
                // 期末日期
                Date lastDate = period.getDate("enddate");
                // 执行记录上的单据审核日期
                Date billAuditDate = performEntry.getDate("billauditdate");
                // Entries audited after the period end date, compared by day, are skipped.
                if (DateUtil.compareByDay(billAuditDate, lastDate) > 0) {
                    // 如果日期超出期末日期
                    continue;
                }
            }

            if (StringUtils.equals(performEntry.getDynamicObject("billtype").getPkValue().toString(), "pmco_procostallocation")) {
                // 过滤其它成本分摊的金额
                continue;
            }

            // Same add, fill, then drop-if-zero pattern as the new-mode builder.
            DynamicObject subCostSourceEntity = subCostSourceEntities.addNew();
            // 构建老项目预算的成本分摊的来源单据
            buildOldProSubCostSourceEntity(projectBudget, performEntry, subCostSourceEntity, formView);
            // 如果可拆成本为0，将这条单据体删除
            BigDecimal sourceSplitCost = subCostSourceEntity.getBigDecimal("sourcesplitcost");
            if (sourceSplitCost.compareTo(BigDecimal.ZERO) == 0) {
                subCostSourceEntities.remove(subCostSourceEntity);
            }
        }
    }

    /**
     * 根据新项目预算构建成本分摊单据体
     * @param project 项目
     * @param projectBudget 项目预算
     * @param performRecords 执行台账
     * @param colorCache 费用项目个数是否超过1
     * @param formView 页面
     * @return 成本分摊单据体
     */
    public static List<DynamicObject> buildCostEntryByNewProjectBudget(DynamicObject project, DynamicObject projectBudget, List<DynamicObject> performRecords, Map<Long, Boolean> colorCache,  IFormView formView) {
        IDataModel model = formView.getModel();
        // The returned list always holds exactly one detail row, added by whichever branch below
        // applies.
        List<DynamicObject> proCostSplitEntries = new ArrayList<>();
        // Rows are created with the procostalldetail element type so they can later be added to
        // that collection in autoFetch.
        DynamicObjectType entryType = model.getDataEntity(true).getDynamicObjectCollection("procostalldetail").getDynamicObjectType();
        Set<Long> costItems = new HashSet<>();
        // Cost items are looked up only when both a budget and a header cost dimension are
        // present; otherwise costItems stays empty.
        if (projectBudget != null) {
            long projectBudgetId = Long.parseLong(projectBudget.getPkValue().toString());
            DynamicObject costDimension = (DynamicObject) model.getValue("costdimension");
            if (costDimension != null) {
                costItems = CostItemHelper.getCostItemsByProBudget(projectBudgetId, Long.parseLong(project.getPkValue().toString()), Long.parseLong(costDimension.getPkValue().toString()));
                // With several cost items only the first from the set goes on the row; the set's
                // iteration order decides which. The budget is also flagged in colorCache so its
                // rows are painted red.
                if (costItems.size() > 1) {
                    Optional<Long> first = costItems.stream().findFirst();
                    Long costItem = first.get();
                    DynamicObject proCostSplitEntry = new DynamicObject(entryType);
                    proCostSplitEntry.set("probudget", projectBudget);
                    DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem, "pmbs_costitem");
                    proCostSplitEntry.set("costitem", costItemObj);
                    buildNewProSubCostSourceEntities(projectBudget, proCostSplitEntry, performRecords, formView);
                    proCostSplitEntries.add(proCostSplitEntry);
                    colorCache.put(projectBudgetId, true);
                } else if (costItems.size() == 1) {
                    Optional<Long> first = costItems.stream().findFirst();
                    Long costItem = first.get();
                    DynamicObject proCostSplitEntry = new DynamicObject(entryType);
                    proCostSplitEntry.set("probudget", projectBudget);
                    DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem, "pmbs_costitem");
                    proCostSplitEntry.set("costitem", costItemObj);
                    buildNewProSubCostSourceEntities(projectBudget, proCostSplitEntry, performRecords, formView);
                    proCostSplitEntries.add(proCostSplitEntry);
                }
            }
        }

        // With no cost items, from a missing budget, a missing dimension or an empty lookup, the
        // row has no cost item. Its source rows are built only when a budget exists.
        if (costItems.size() == 0) {
            DynamicObject proCostSplitEntry = new DynamicObject(entryType);
            proCostSplitEntry.set("probudget", projectBudget);
            if (projectBudget != null) {
                buildNewProSubCostSourceEntities(projectBudget, proCostSplitEntry, performRecords, formView);
            }
            proCostSplitEntries.add(proCostSplitEntry);
        }

        return proCostSplitEntries;
    }

    /**
     * 构建新项目对应的项目预算的成本分摊单据体
     * @param project 项目
     * @param projectBudgets 项目预算
     * @param proBudgetToPerformRecords 执行记录
     * @param colorCache 费用项目个数是否超过1
     * @param formView 页面
     * @return 成本分摊单据体
     */
    public static List<DynamicObject> buildCostEntryByNewProject(DynamicObject project, Set<DynamicObject> projectBudgets, Map<DynamicObject, List<DynamicObject>> proBudgetToPerformRecords, Map<Long, Boolean> colorCache, IFormView formView) {
        List<DynamicObject> proCostSplitEntities = new ArrayList<>(16);
        for (DynamicObject projectBudget : projectBudgets) {
            // The map comes from autoFetch's grouping and is keyed by the same budget objects
            // being iterated.
            List<DynamicObject> performRecords = proBudgetToPerformRecords.get(projectBudget);
            List<DynamicObject> proCostSplitEntry = buildCostEntryByNewProjectBudget(project, projectBudget, performRecords, colorCache, formView);
            for (DynamicObject proCostSplit : proCostSplitEntry) {
                DynamicObjectCollection costSourceEntities = proCostSplit.getDynamicObjectCollection("costsourceentity");
                // Detail rows without source rows, where nothing is left to split, are not
                // returned.
                if (CollectionUtils.isEmpty(costSourceEntities)) {
                    continue;
                }
                proCostSplitEntities.add(proCostSplit);
            }
        }
        return proCostSplitEntities;
    }

    /**
     * 根据老项目预算构建成本分摊单据体
     * @param project 项目
     * @param projectBudget 项目预算
     * @param colorCache 费用项目是否超过1个
     * @param formView 页面
     * @return 成本分摊单据体
     */
    public static List<DynamicObject> buildCostEntryByOldProjectBudget(DynamicObject project, DynamicObject projectBudget, Map<Long, Boolean> colorCache,  IFormView formView) {
        IDataModel model = formView.getModel();
        List<DynamicObject> proCostSplitEntries = new ArrayList<>();
        DynamicObjectType entryType = model.getDataEntity(true).getDynamicObjectCollection("procostalldetail").getDynamicObjectType();
        // Follows the same branches as the new-mode per-budget builder, but source rows come from
        // the budget's perform entries instead of an execution record list.
        Set<Long> costItems = new HashSet<>();
        if (projectBudget != null) {
            long projectBudgetId = Long.parseLong(projectBudget.getPkValue().toString());
            DynamicObject costDimension = (DynamicObject) model.getValue("costdimension");
            if (costDimension != null) {
                costItems = CostItemHelper.getCostItemsByProBudget(projectBudgetId, Long.parseLong(project.getPkValue().toString()), Long.parseLong(costDimension.getPkValue().toString()));
                if (costItems.size() > 1) {
                    Optional<Long> first = costItems.stream().findFirst();
                    Long costItem = first.get();
                    DynamicObject proCostSplitEntry = new DynamicObject(entryType);
                    proCostSplitEntry.set("probudget", projectBudget);
                    DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem, "pmbs_costitem");
                    proCostSplitEntry.set("costitem", costItemObj);
                    buildOldProSubCostSourceEntities(projectBudget, proCostSplitEntry, formView);
                    proCostSplitEntries.add(proCostSplitEntry);
                    colorCache.put(projectBudgetId, true);
                } else if (costItems.size() == 1) {
                    Optional<Long> first = costItems.stream().findFirst();
                    Long costItem = first.get();
                    DynamicObject proCostSplitEntry = new DynamicObject(entryType);
                    proCostSplitEntry.set("probudget", projectBudget);
                    DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem, "pmbs_costitem");
                    proCostSplitEntry.set("costitem", costItemObj);
                    buildOldProSubCostSourceEntities(projectBudget, proCostSplitEntry, formView);
                    proCostSplitEntries.add(proCostSplitEntry);
                }
            }
        }

        // Same fallback row without a cost item; its source rows are built only when a budget
        // exists.
        if (costItems.size() == 0) {
            DynamicObject proCostSplitEntry = new DynamicObject(entryType);
            proCostSplitEntry.set("probudget", projectBudget);
            if (projectBudget != null) {
                buildOldProSubCostSourceEntities(projectBudget, proCostSplitEntry, formView);
            }
            proCostSplitEntries.add(proCostSplitEntry);
        }

        return proCostSplitEntries;
    }

    /**
     * 构建老项目的成本分摊单据体
     * @param project 项目
     * @param projectBudgets 项目预算
     * @param colorCache 费用项目是否超过1个
     * @param formView 页面
     * @return 成本分摊单据体
     */
    public static List<DynamicObject> buildCostEntryByOldProject(DynamicObject project, DynamicObject[] projectBudgets, Map<Long, Boolean> colorCache, IFormView formView) {
        List<DynamicObject> proCostSplitEntities = new ArrayList<>(16);
        for (DynamicObject projectBudget : projectBudgets) {
            List<DynamicObject> proCostSplitEntry = buildCostEntryByOldProjectBudget(project, projectBudget, colorCache, formView);
            for (DynamicObject proCostSplit : proCostSplitEntry) {
                DynamicObjectCollection costSourceEntities = proCostSplit.getDynamicObjectCollection("costsourceentity");
                // Detail rows without source rows are dropped, as in the new-mode counterpart.
                if (CollectionUtils.isEmpty(costSourceEntities)) {
                    continue;
                }
                proCostSplitEntities.add(proCostSplit);
            }
        }
        return proCostSplitEntities;
    }

    /**
     * 自动获取成本分摊数据
     * @param formView 页面
     */
    public static void autoFetch(IFormView formView) {
        IDataModel model = formView.getModel();
        DynamicObject project = (DynamicObject) model.getValue("project");
        if (project == null) {
            return;
        }
        DynamicObjectCollection proCostAllDetailEntries = model.getDataEntity(true).getDynamicObjectCollection("procostalldetail");
        // The detail entry is cleared first, so earlier rows are replaced even when nothing is
        // found.
        proCostAllDetailEntries.clear();
        // The cast needs the project's primary key to be a Long.
        boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
        Map<Long, Boolean> colorCache = new HashMap<>();
        if (isNew) { // 新项目预控逻辑
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            // 项目
            QFilter proFilter = new QFilter("project", "=", project.getPkValue());
            // 操作类型为占用和实控
            Set<String> ctrlOpType = new HashSet<>(2);
            ctrlOpType.add(BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue());
            ctrlOpType.add(BudgetControlTargetEnum.BUDGETUSE.getValue());
            // Keeps records whose op type is one of the two listed targets, whose control type and
            // op action are execution, which are in effect and which belong to this project.
            QFilter opTypeFilter = new QFilter("optype", "in", ctrlOpType);
            // 预控类型为执行预控
            QFilter controlTypeFilter = new QFilter("controltype", "=", BudgetControlTypeEnum.EXECOPERATION.getValue());

            // 业务操作为执行操作
            QFilter opActionFilter = new QFilter("opaction", "=", BillFieldTypeEnum.EXEC_OPERATION.getNumber());
            // 是否生效
            QFilter isEffectFilter = new QFilter("iseffect", "=", true);
            String selectProperties = String.join(",", "optype", "opaction", "bizbillname", "probudget" ,"project",
                    "controltype", "iseffect", "bizbillmark", "billno", "billname", "oriamount", "oricurrency", "currency", "amount",
                    "bizuser", "optime", "billid");
            // Sorted by optime descending, so each budget's grouped list keeps the newest record
            // first.
            DynamicObject[] performRecords = BusinessDataServiceHelper.load("pmas_budgetexerecord", selectProperties,
                    new QFilter[]{opTypeFilter, controlTypeFilter, opActionFilter, isEffectFilter,proFilter},
                    "optime desc");

            // Groups the records by their budget object; each key becomes one budget handled by
            // buildCostEntryByNewProject.
            Map<DynamicObject, List<DynamicObject>> proBudgetToPerformRecords = Arrays.stream(performRecords).collect(Collectors.groupingBy(performRecord -> performRecord.getDynamicObject("probudget"), Collectors.toList()));

            // 根据预算构建单据体
            Set<DynamicObject> budgetSet = proBudgetToPerformRecords.keySet();
            if (budgetSet.size() > 0) {
                List<DynamicObject> proCostSplitEntities = buildCostEntryByNewProject(project, budgetSet, proBudgetToPerformRecords, colorCache, formView);
                proCostAllDetailEntries.addAll(proCostSplitEntities);
            }
        } else {
            project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
            // 获取老预控的项目预算
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            // 来源类型为外部预算
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            // 执行金额类型为其它
            QFilter performTypeFilter = new QFilter("performentry.performamttype", "=", PerformAmountTypeEnum.OTHER.getValue());
            // 执行单据状态为已审核
            QFilter performStatusFilter = new QFilter("performentry.billstatus", "=", StatusEnum.CHECKED.getValue());

            // Selects the perform entry fields that the old-mode builders read: id, bill data,
            // amount, status, bill type and audit date.
            String selectedProperties = "id, performentry.billid, performentry.billno, performentry.billname, performentry.billamt, performentry.performamttype, performentry.billstatus, performentry.billtype, performentry.billauditdate";
            // Loads outside-sourced budgets of this project that have checked perform entries of
            // perform type OTHER.
            DynamicObject[] projectBudgets = BusinessDataServiceHelper.load("pmas_projectbudget", selectedProperties,
                    new QFilter[]{projectFilter, performTypeFilter, sourceTypeFilter, performStatusFilter});
            // 根据预算构建单据体
            if (projectBudgets != null && projectBudgets.length > 0) {
                List<DynamicObject> proCostSplitEntities = buildCostEntryByOldProject(project, projectBudgets, colorCache, formView);
                proCostAllDetailEntries.addAll(proCostSplitEntities);
            }
        }

        // 刷新单据体
        formView.updateView("procostalldetail");
        // After the refresh, each row's costamount is set to the sum of its source rows and
        // painted from colorCache, which the build step filled.
        int entryRowCount = model.getEntryRowCount("procostalldetail");
        for (int row = 0; row < entryRowCount; row++) {
            // 将拆分的费用汇总到费用项目中
            sumToParentEntry(row, formView);
            // 根据费用项目个数设置行背景色
            colorPaint(row, colorCache, formView);
        }

        // The tip appears when the rebuilt entry ended with no rows on either path.
        if (proCostAllDetailEntries.size() == 0) {
            formView.showTipNotification(ResManager.loadKDString("此项目未获取到任何数据，请换其他项目试试。",
                    "ProCostAllocationHelper_2", "pmgt-pmco-business", new Object[0]));
        }

        // 默认选中单据体第一行
        selectFirstRow("procostalldetail", formView);
    }
}
