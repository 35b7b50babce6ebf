/*
 * Links other bills to a project-budget form through its entry grid "entryentity", filling header
 * amounts from project budget records and budget amounts for each row from the chosen bills.
 * clickBill narrows the bills of the row's bill type by the row's budget registration, optionally
 * to those naming the selected project, and opens a multi-select list that reports back under
 * ENTRY_BILL_NO_SELECT. selectBill takes that closed-callback event and writes the selection into
 * rows. While it does so, the page cache holds BILL_NO_CLOSE_CALL_BACK. loadDataByProject and
 * autoSumAmount fill header amounts, and budgetReturn and budgetTakeAndExec call
 * ProjectBudgetService.updateBudget for each row with operation numbers found by
 * getExecuteOperationName.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmbs.business.budget.ProjectCloudFunctionHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.budget.BudgetRegValue;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.BillFieldTypeEnum;
import kd.pmgt.pmbs.common.thread.PmgtThreadPools;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;
import kd.pmgt.pmbs.mservice.impl.budget.ProjectBudgetServiceImpl;

import org.apache.commons.lang3.StringUtils;

public class BudgetDataRelHelper {


    // 单据选择返回标识
    private static final String ENTRY_BILL_NO_SELECT = "entry_bill_no_select";

    /**
     * Put into the page cache at the start of selectBill and removed at its end, so code that
     * reads the cache while those row values change can tell they come from the bill selection.
     */
    private static final String BILL_NO_CLOSE_CALL_BACK = "bill_no_close_call_back";

    // 获取执行成本动作名称
    public static String getExecuteOperationName(DynamicObject register, String operation) {

        // 从预算注册表的登记表头中查询
        QFilter bizUnitIdFilter = new QFilter("bizunitid", "=", register.getPkValue());
        // Records come from the registration table whose bizunitid is the register's primary key;
        // this load uses an empty field list and serves only to collect primary keys.
        DynamicObject[] regData = BusinessDataServiceHelper.load("pmbs_bgcontrolbizreg", "",
                new QFilter[]{bizUnitIdFilter});

        // No registration rows means no operation, and callers such as budgetReturn then skip the
        // row.
        if (regData == null || regData.length == 0) {
            return null;
        }

        // 按主键加载完整的登记数据
        DynamicObject[] bgControlBizRegArray = BusinessDataServiceHelper.load(Arrays.stream(regData)
                .map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("pmbs_bgcontrolbizreg"));
        // The records are reloaded in full by primary key so type and number can be read; the
        // first record whose type equals operation wins, and null is returned if none match.
        for (DynamicObject regInfo : bgControlBizRegArray) {

            String type = regInfo.getString("type");

            if (operation.equals(type)) {
                return regInfo.getString("number");
            }
        }
        return null;
    }

    /**
     * 获取行
     *
     * @param view
     * @return
     */
    public static int getCurrentRow(IFormView view) {
        EntryGrid grid = view.getControl("entryentity");
        // Only the first selected row counts; with nothing selected the result is 0, so callers
        // read and write the first row.
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length > 0) {
            return selectRows[0];
        }
        return 0;
    }

    /**
     * 获取指定实体单据的单据名称字段属性
     *
     * @param formId
     * @return
     */
    public static String getBillNameField(String formId) {
        String bizFieldRegKey = null;
        // 根据业务属性动态获取
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // Properties are walked in metadata order and the first named "billname" or "name" is
        // returned; null means neither exists, and selectBill then shows the bill number instead.
        for (IDataEntityProperty item : properties) {
            DynamicProperty property = (DynamicProperty) item;
            if (Arrays.asList("billname", "name").contains(property.getName())) {
                // 匹配到第1个成功的后跳出
                bizFieldRegKey = property.getName();
                break;
            }
        }

        return bizFieldRegKey;
    }

    /**
     * 验证项目
     *
     * @param project
     * @return
     */
    public static boolean checkProject(DynamicObject project, IFormView view) {

        // A missing project passes, so clearing the project is not blocked; only a chosen project
        // without new-style budget control gets the tip and false.
        if (project == null) {
            return true;
        }
        // 判断是否为新预算
        boolean hasProBudgetCtrl = ProBudgetControlHelper.checkIsNewProBudgetCtrl(project.getLong("id"));

        if (!hasProBudgetCtrl) {
            view.showTipNotification(ResManager.loadKDString("项目尚未编制预算，无法初始化。", "BudgetDataRelHelper_0", "pmgt-pmco-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 自动汇总合计金额框的值
     *
     * @param view
     */
    public static void autoSumAmount(IFormView view) {
        IDataModel model = view.getModel();
        BigDecimal occupyAmt = BigDecimal.ZERO;
        BigDecimal useAmt = BigDecimal.ZERO;
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Rows whose control target is neither use nor occupy, including an empty target, count
        // toward both totals; for example rows of 100 use, 40 occupy and 10 other give useamt 110
        // and occupyamt 50.
        for (DynamicObject entity : entryEntity) {
            // 控制目标
            String target = entity.getString("controltarget");
            // 合计金额
            BigDecimal amt = entity.getBigDecimal("amt");
            // 使用
            if (BudgetControlTargetEnum.BUDGETUSE.getValue().equals(target)) {
                useAmt = useAmt.add(amt);
            }
            // 占用
            else if (BudgetControlTargetEnum.BUDGETOCCUPY.getValue().equals(target)) {
                occupyAmt = occupyAmt.add(amt);
            }
            // 使用 + 占用
            else {
                useAmt = useAmt.add(amt);
                occupyAmt = occupyAmt.add(amt);
            }
        }

        // 设置值
        model.setValue("occupyamt", occupyAmt);
        model.setValue("useamt", useAmt);
    }

    /**
     * 根据年份清空数据
     *
     * @param view
     */
    public static void clearDataWithProjectYear(IFormView view) {
        // Only the year-dependent fields are reset; project-level totals and entry rows are left
        // as they are.
        view.getModel().setValue("outamount", BigDecimal.ZERO);
        view.getModel().setValue("budgetstage", null);
        view.getModel().setValue("proyearbudgetamt", BigDecimal.ZERO);
    }

    /**
     * 根据工程项目对象 加载数据
     *
     * @param project
     * @param view
     */
    public static void loadDataByProject(DynamicObject project, IFormView view) {
        IDataModel model = view.getModel();
        // With no project every header amount, the budget stage, the entry rows and both totals
        // are cleared.
        if (project == null) {
            // 未选择项目时，清空数据
            model.setValue("projcetbugamt", BigDecimal.ZERO);
            model.setValue("prooutbudgetsumamt", BigDecimal.ZERO);
            model.setValue("proyearbudgetamt", BigDecimal.ZERO);
            model.setValue("outamount", BigDecimal.ZERO);
            model.setValue("budgetstage", null);
            model.deleteEntryData("entryentity");
            model.setValue("occupyamt", BigDecimal.ZERO);
            model.setValue("useamt", BigDecimal.ZERO);
        } else {
            // 1 根据选择的工程项目查询工程项目编码预算管理(pmas_totalbudgetctrl)
            model.deleteEntryData("entryentity");
            model.setValue("occupyamt", BigDecimal.ZERO);
            model.setValue("useamt", BigDecimal.ZERO);

            QFilter tProjectFilter = new QFilter("tproject", "=", project.getPkValue());
            // (1)由工程项目带出总承包批签金额
            DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{tProjectFilter});
            // Without a total budget control record for the project the method returns here, and
            // the header amount fields are not written in this case.
            if (totalBudgetCtrl == null) {
                return;
            }
            model.setValue("projcetbugamt", totalBudgetCtrl.getBigDecimal("proappamt"));
            // (2) 由工程项目带出预算汇总
            model.setValue("prooutbudgetsumamt", totalBudgetCtrl.getBigDecimal("tbudgetamt"));

            // 4.(4)由工程项目、年份带出工程项目年度预算
            Object year = model.getValue("year");
            if (year == null) {
                clearDataWithProjectYear(view);
            } else {
                QFilter isValidFilter = new QFilter("isvalid", "=", "1");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
                // The year field holds a Date; formatting it with "yyyy" gives the four-digit year
                // as an int, which is matched against YEAR(year) of pmas_budget.
                int yearInt = Integer.parseInt(sdf.format((Date) year));
                QFilter yearFilter = new QFilter("YEAR(year)", "=", yearInt);
                QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                // 按来源类型过滤支出预算
                QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                // Only a valid out-type budget of this project for that year is used; with none,
                // the year-dependent fields are reset to zero and empty.
                DynamicObject validBudget = BusinessDataServiceHelper.loadSingle("pmas_budget", new QFilter[]{isValidFilter, projectFilter, outBudgetItemFilter, yearFilter});
                if (validBudget == null) {
                    clearDataWithProjectYear(view);
                } else {
                    // 5. 赋值年度预算表头数据、年度预算金额
                    model.setValue("budgetstage", validBudget.get("budgetstage"));
                    model.setValue("proyearbudgetamt", validBudget.get("totalyearamt"));
                    model.setValue("outamount", validBudget.get("totalamount"));
                }
            }
        }

    }

    /***
     * 单据选择返回方法
     * @param event
     */

    public static void selectBill(ClosedCallBackEvent event, IFormView view) {
        IDataModel model = view.getModel();

        // The row is taken before the return data is checked, so the first selected bill fills the
        // row the user had selected, or row 0.
        int currentRowIndex = getCurrentRow(view);
        ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
        // A closed list with nothing chosen returns no data and leaves the grid unchanged.
        if (list == null || list.isEmpty()) {
            return;
        }

        view.getPageCache().put(BILL_NO_CLOSE_CALL_BACK, BILL_NO_CLOSE_CALL_BACK);

        model.setValue("entrybillpk", list.get(0).getPrimaryKeyValue(), currentRowIndex);
        model.setValue("entrybillno", list.get(0).getBillNo(), currentRowIndex);
        String billType = (String) model.getValue("billtype");
        String billNameField = getBillNameField(billType);
        // The bill is loaded by the selected primary key and the form's billtype so its name field
        // and budget registration values can be read.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(list.get(0).getPrimaryKeyValue(), billType);
        if (billNameField != null) {
            model.setValue("entrybillname", bill.getString(billNameField), currentRowIndex);
        } else {
            model.setValue("entrybillname", list.get(0).getBillNo(), currentRowIndex);
        }
        ProjectBudgetServiceImpl projectBudgetService = new ProjectBudgetServiceImpl();
        // initBudgetParam with "submit" yields the bill's budget registration values; the first
        // supplies currency and date, while amt is the sum of all values, for example 300 and 200
        // give 500.
        BudgetParam budgetParam = projectBudgetService.initBudgetParam(bill, "submit");
        List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();
        if (!budgetRegValues.isEmpty()) {
            BudgetRegValue value = budgetRegValues.get(0);
            // 为页面币别赋值
            model.setValue("entrycurrency", value.getCurrencyValue(), currentRowIndex);

            // 为页面金额赋值
            BigDecimal sumAmount = budgetRegValues.stream().map(obj -> obj.getAmountValue())
                    .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            model.setValue("amt", sumAmount, currentRowIndex);

            // billprojectlist
            Object[] projectArray = budgetRegValues.stream().filter(dyn -> dyn.getProjectValue() != null).map(dyn -> dyn.getProjectValue().getPkValue()).toArray();
            model.setValue("billprojectlist", projectArray, currentRowIndex);

            // 日期
            model.setValue("entrydate", value.getBizDateValue(), currentRowIndex);
        }

        // 循环选中
        DynamicObject rowEntity = model.getEntryRowEntity("entryentity", currentRowIndex);
        // The current row's budget registration is copied to each inserted row so those rows get
        // the same registration and amounts.
        DynamicObject register = rowEntity.getDynamicObject("budgetregist");
        if (list.size() > 1) {
            for (int i = 1; i < list.size(); i++) {
                // Further selections are inserted right below the current row at currentRowIndex +
                // i, keeping selection order; with row 2 current and three bills chosen, rows 3
                // and 4 are inserted.
                int insertIndex = model.insertEntryRow("entryentity", currentRowIndex + i);
                // 如果是单据带出的数据设置预算登记类型数据
                if (register != null) {
                    model.setValue("budgetregist", register, insertIndex);
                    String nextBillType = (String) model.getValue("billtype");
                    String nextBillNameField = getBillNameField(nextBillType);
                    bill = BusinessDataServiceHelper.loadSingle(list.get(i).getPrimaryKeyValue(), nextBillType);
                    if (billNameField != null) {
                        model.setValue("entrybillname", bill.getString(nextBillNameField), insertIndex);
                    } else {
                        model.setValue("entrybillname", list.get(i).getBillNo(), insertIndex);
                    }
                    budgetParam = projectBudgetService.initBudgetParam(bill, "submit");
                    budgetRegValues = budgetParam.getBudgetRegValues();
                    if (!budgetRegValues.isEmpty()) {
                        BudgetRegValue value = budgetRegValues.get(0);
                        // 为页面币别赋值
                        model.setValue("entrycurrency", value.getCurrencyValue(), insertIndex);

                        // 为页面金额赋值
                        BigDecimal sumAmount = budgetRegValues.stream()
                                .map(obj -> obj.getAmountValue())
                                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        model.setValue("amt", sumAmount, insertIndex);

                        // billprojectlist
                        Object[] projectArray = budgetRegValues.stream().filter(dyn -> dyn.getProjectValue() != null)
                                .map(dyn -> dyn.getProjectValue().getPkValue()).toArray();
                        model.setValue("billprojectlist", projectArray, insertIndex);

                        // 日期
                        model.setValue("entrydate", value.getBizDateValue(), insertIndex);
                    }
                }

                model.setValue("entrybillpk", list.get(i).getPrimaryKeyValue(), insertIndex);
                model.setValue("entrybillno", list.get(i).getBillNo(), insertIndex);
            }
        }

        // Removing the flag ends the selection phase; it is put only after the empty-return check,
        // so an empty return never leaves it set.
        view.getPageCache().remove(BILL_NO_CLOSE_CALL_BACK);
    }

    /***
     * 选择单据
     * @param view 视图
     * @param plugin 当前单据插件
     */
    public static void clickBill (IFormView view, IFormPlugin plugin) {

        IDataModel model = view.getModel();
        int currentRow = getCurrentRow(view);


        // Bill type and budget registration come from the current row; the registration's formula
        // and initial status decide which bills can be offered.
        String billType = (String) model.getValue("billtype", currentRow);
        DynamicObject regist = (DynamicObject)model.getValue("budgetregist", currentRow);
        String formulaJson = regist.getString("formulajson");
        String initStatus = regist.getString("initstatus");
        // 按预算登记的初始状态过滤单据
        QFilter statusFilter = new QFilter("billstatus", "=", initStatus != null ? initStatus : "");
        // Only ids are queried first; the bills are then loaded in full so the formula and budget
        // parameters can be evaluated on complete objects.
        DynamicObjectCollection idList = QueryServiceHelper.query(billType, "id", new QFilter[]{statusFilter});
        Object[] pks = idList.stream().map(dyn -> dyn.get("id")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(billType));
        ProjectCloudFunctionHelper projectCloudFunctionHelper = new ProjectCloudFunctionHelper();
        List<DynamicObject> billList = Arrays.stream(bills).collect(Collectors.toList());

        Iterator<DynamicObject> iterator = billList.iterator();
        while (iterator.hasNext()) {
            DynamicObject entity = iterator.next();
            // A bill is dropped only when the formula check returns FALSE; a null result keeps the
            // bill.
            Boolean result = projectCloudFunctionHelper.checkFunctionCondition(formulaJson, entity);
            if (Boolean.FALSE.equals(result)) {
                iterator.remove();
            }
        }
        List<Long> allowPks;
        DynamicObject project = (DynamicObject) model.getValue("project");
        // With a project chosen, only bills whose budget registration values name that project are
        // allowed; otherwise every bill that passed the formula is allowed.
        if (project != null) {
            allowPks = getAllowProjectIdListByInitBudgetParam(billList, project);
        } else {
            allowPks = billList.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        }
        // 排除已经存在的单据
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Bills already in the grid are removed from the allowed ids so the same bill cannot be
        // linked twice.
        List<Long> existPkList = entryEntity.stream().map(dyn -> dyn.getLong("entrybillpk")).collect(Collectors.toList());
        allowPks.removeAll(existPkList);
        QFilter idFilter = new QFilter("id", "in", allowPks);

        ListShowParameter lsp = ShowFormHelper.createShowListForm(billType, false, 2);
        lsp.setCustomParam("entity", billType);
        lsp.setMultiSelect(true);
        // The list shows only the allowed ids and allows multiple selection, and its close
        // callback carries ENTRY_BILL_NO_SELECT back to the calling plugin.
        lsp.getListFilterParameter().getQFilters().add(idFilter);

        CloseCallBack closeCallBack = new CloseCallBack(plugin, ENTRY_BILL_NO_SELECT);
        lsp.setCloseCallBack(closeCallBack);
        view.showForm(lsp);

    }

    public static List<Long> getAllowProjectIdListByInitBudgetParam(List<DynamicObject> billList, DynamicObject project) {
        // A null or empty list gives a new empty list without starting any task.
        if (billList == null || billList.isEmpty()) {
            return new ArrayList<>();
        }

        ProjectBudgetServiceImpl projectBudgetService = new ProjectBudgetServiceImpl();

        // 异步处理
        List<CompletableFuture<List<Long>>> futures = new ArrayList<>(16);
        // Rounding up keeps the number of partitions at six or fewer; for example 20 bills give
        // size 4 and five partitions, and 7 bills give size 2 and four partitions.
        int partitionSize = (billList.size() + 5) / 6; // 每个分区的大小是列表大小的1/6，向上取整
        List<List<DynamicObject>> partitions = new ArrayList<>(16);

        // 将列表分为6部分
        for (int i = 0; i < billList.size(); i += partitionSize) {
            // Partitions are subList views of billList, so billList must not be structurally
            // changed while the tasks run.
            partitions.add(billList.subList(i, Math.min(i + partitionSize, billList.size())));
        }

        for (List<DynamicObject> partition : partitions) {
            // Each partition is checked on PmgtThreadPools.PROJECT_REPORT_POOL, and every task
            // shares the one ProjectBudgetServiceImpl created above.
            CompletableFuture<List<Long>> future = CompletableFuture.supplyAsync(() -> {
                List<Long> result = new ArrayList<>();
                for (DynamicObject bill : partition) {
                    BudgetParam budgetParam = projectBudgetService.initBudgetParam(bill, "submit");
                    List<BudgetRegValue> budgetRegValues = budgetParam.getBudgetRegValues();
                    if (!budgetRegValues.isEmpty()) {
                        for (BudgetRegValue budgetRegValue : budgetRegValues) {
                            DynamicObject projectValue = budgetRegValue.getProjectValue();

                            // Ids are compared as primitive longs; a bill is added once for each
                            // matching registration value, so a bill with two values for the
                            // project appears twice.
                            if (projectValue != null && project.getLong("id") == projectValue.getLong("id")) {
                                result.add(bill.getLong("id"));
                            }

                        }
                    }

                }
                return result;
            }, PmgtThreadPools.PROJECT_REPORT_POOL::execute);

            futures.add(future);
        }

        // 等待所有任务完成并合并结果
        List<Long> allResults = new ArrayList<>();
        for (CompletableFuture<List<Long>> future : futures) {
            try {
                // Results are merged in partition order, so bill ids keep the order of billList.
                // If any task fails or the wait is interrupted, the failure is raised, with the
                // interrupt flag kept, and the list form is not opened.
                allResults.addAll(future.get());
            } catch (InterruptedException | ExecutionException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException(e);
            }
        }

        return allResults;
    }

    public static void linkClickBill(HyperLinkClickEvent event, IFormView view) {
        // The row index comes from the hyperlink event, not from the grid selection, so the
        // clicked row's bill is opened.
        int rowIndex = event.getRowIndex();
        DynamicObject collectEntryObj = view.getModel().getEntryRowEntity("entryentity", rowIndex);
        String billType = collectEntryObj.getString("billtype");
        Long billId = collectEntryObj.getLong("entrybillpk");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setFormId(billType);
        // The bill opens in a new main tab in view status, so it cannot be edited from this link.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }

    /**
     * Rows are processed in grid order, each bill loaded by its primary key and bill type; rows
     * whose registration has no return-and-clear operation are skipped.
     */
    public static void budgetReturn(ProjectBudgetService projectBudgetService, DynamicObject dataEntity) {
        // 释放分录中各单据已登记的预算
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryEntity) {
            Long pk = entity.getLong("entrybillpk");
            String billType = entity.getString("billtype");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, billType);
            DynamicObject register = entity.getDynamicObject("budgetregist");
            String returnAndClearOperation = getExecuteOperationName(register, BillFieldTypeEnum.RETURNANDCLEAR_OPERATION.getNumber());
            if (StringUtils.isNotBlank(returnAndClearOperation)) {
                // Execution records are deleted only after updateBudget returns, matched by billid
                // against the bill primary key as a string.
                projectBudgetService.updateBudget(bill,returnAndClearOperation);
                // 删除预算执行记录
                QFilter billFilter = new QFilter("billid", "=", pk.toString());
                DeleteServiceHelper.delete("pmas_budgetexerecord", new QFilter[]{billFilter});
            }
        }
    }

    /**
     * Each row needs both a take and an exec operation; if either name is blank the row is skipped
     * and no budget is updated for it.
     */
    public static void budgetTakeAndExec(ProjectBudgetService projectBudgetService, DynamicObject dataEntity) {
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entity : entryEntity) {
            long pk = entity.getLong("entrybillpk");
            String billType = entity.getString("billtype");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, billType);
            DynamicObject register = entity.getDynamicObject("budgetregist");
            String takeOperation = getExecuteOperationName(register, BillFieldTypeEnum.TAKE_OPERATION.getNumber());
            String execOperation = getExecuteOperationName(register, BillFieldTypeEnum.EXEC_OPERATION.getNumber());
            if (StringUtils.isNotBlank(takeOperation) && StringUtils.isNotBlank(execOperation)) {
                // Take runs before exec for the same bill, so the amount is occupied before it is
                // executed.
                projectBudgetService.updateBudget(bill, takeOperation);
                projectBudgetService.updateBudget(bill, execOperation);
            }

        }

    }
}
