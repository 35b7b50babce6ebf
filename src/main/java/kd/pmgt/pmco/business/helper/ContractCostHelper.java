/*
 * Fills a contract cost form from audited outgoing-contract settlement bills for the chosen
 * project and period. judgeCondition checks the inputs first. loadSettleInfo then loads the
 * matching settlements and subtracts what other cost bills already split for each one, using
 * getHisSplitAmt. It converts the amount when the bill is multi-currency and writes one
 * entryentity row per settlement. Each row gets subentryentity children built from the
 * settlement's listing (autoGetSplitData and loadItemInfo) or from its amount details. sumAmount,
 * setCostAmt and calUnSplitAmt recompute totals and remainders after edits. All methods share the
 * form's IDataModel.
 */
package kd.pmgt.pmco.business.helper;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.pmgt.pmbs.business.helper.CostItemHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyHelper;
import kd.pmgt.pmbs.common.utils.SystemParamHelper;

/**
 * Stateless static helpers. Both filter builders read project and period from the model, so those
 * fields must already be set, which judgeCondition checks.
 */
public class ContractCostHelper {

    /**
     * description: 判断项目、期间以及（必填时）成本维度是否已填写
     *
     * @param view
     * @return boolean
     */
    public static boolean judgeCondition(IFormView view) {
        DynamicObject project = (DynamicObject) view.getModel().getValue("project");
        DynamicObject period = (DynamicObject) view.getModel().getValue("period");
        // Checks run in a fixed order: project, then period, then cost dimension. Only the first
        // missing field produces a tip and returns false.
        if (project == null) {
            view.showTipNotification(ResManager.loadKDString("请选择项目。", "ContractCostHelper_0", "pmgt-pmco-business", new Object[0]));
            return false;
        }
        if (period == null) {
            view.showTipNotification(ResManager.loadKDString("请选择期间。", "ContractCostHelper_1", "pmgt-pmco-business", new Object[0]));
            return false;
        }
        //判断是否必填成本维度
        Object parameter = SystemParamHelper.getSystemParameter("mustinputcostitem", "pmbs", OrgUnitServiceHelper.getRootOrgId());
        // A missing parameter (null) is treated as "required". Any other value is cast to boolean,
        // so it must be a Boolean.
        boolean mustInput = parameter == null || (boolean) parameter;
        if (mustInput) {
            DynamicObject costDimension = (DynamicObject) view.getModel().getValue("costdimension");
            if (costDimension == null) {
                view.showTipNotification(ResManager.loadKDString("请填写成本维度。", "ContractCostHelper_2", "pmgt-pmco-business", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * description: 获取合同结算单需要过滤的条件
     *
     * @param model
     * @return kd.bos.orm.query.QFilter[]
     */
    public static QFilter[] getSettleInfoFilter(IDataModel model) {
        DynamicObject project = (DynamicObject) model.getValue("project");
        DynamicObject period = (DynamicObject) model.getValue("period");
        // A null project or period throws a NullPointerException here. This is why callers check
        // the form with judgeCondition first.
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // Compares the settlement's own end date with the period's end date. Every audited
        // settlement ending on or before the period end is therefore included, not just those
        // inside the period.
        QFilter periodFilter = new QFilter("enddate", "<=", period.getDate("enddate"));
        QFilter commonFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        QFilter payDirectionFilter = new QFilter("paydirection", "=", "out");
        // Only settlements whose contract is flagged as counted in cost are returned.
        QFilter isInCostFilter = new QFilter("contract.isincost", "=", true);
        return new QFilter[]{projectFilter, periodFilter, commonFilter, payDirectionFilter, isInCostFilter};
    }

    /**
     * description: 根据条件拉取合同结算指标信息
     *
     * @param view
     * @return void
     */
    public static void loadSettleInfo(IFormView view) {
        IDataModel model = view.getModel();
        QFilter[] qFilters = getSettleInfoFilter(model);
        String settleInfoPro = "billno, billstatus, creator, auditor, modifier, auditdate, createtime, modifytime, billname, contattr, org, project, period, begindate, enddate, conttotaloftaxamount, taxrate, ismultirate, ismulticurrency, isonlist, description, isvoucher, currency, stdcurrency, exratetable, exchangedate, exchangerate, radiofield, radiofield1, showcurrency, caloftaxamt, notcaloftaxamt, settleoftaxamount, totalcaloftaxamt, totalnotcaloftaxamt, totalsettleoftaxamount, totalplanpayoftaxamt, totalrealpayoftaxamt, stdcaloftaxamt, stdnotcaloftaxamt, stdsettleoftaxamount, stdtotalcaloftaxamt, stdtotalnotcaloftaxamt, stdtotalsettleoftaxamount, stdtotalplanpayoftaxamt, stdtotalrealpayoftaxamt, calofamt, notcalofamt, settleamount, totalcalofamt, totalnotcalofamt, totalsettleofamount, totalplanpayofamt, totalrealpayofamt, stdcalofamt, stdnotcalofamt, stdsettleamount, stdtotalcalofamt, stdtotalnotcalofamt, stdtotalsettleofamount, stdtotalplanpayofamt, stdtotalrealpayofamt, caltaxamt, notcaltaxamt, taxamount, totalcaltaxamt, totalnotcaltaxamt, totalsettletaxamount, totalplanpaytaxamt, totalrealpaytaxamt, stdcaltaxamt, stdnotcaltaxamt, stdtaxamount, stdtotalcaltaxamt, stdtotalnotcaltaxamt, stdtotalsettletaxamount, stdtotalplanpaytaxamt, stdtotalrealpaytaxamt, imageno, bizaccountorg, fiaccountorg, contract, paydirection, contpartb, suptotalcaloftaxamt, suptotalnotcaloftaxamt, suptotalsettleoftaxamt, suptotalplanpayoftaxamt, suptotalrealpayoftaxamt, stdsuptotalcaloftaxamt, stdsuptotalnotcaloftaxamt, stdsuptotalsettleoftaxamt, stdsuptplanpayoftaxamt, stdsuptrealpayoftaxamt, suptotalcalofamt, suptotalnotcalofamt, suptotalsettleofamt, suptotalplanpayofamt, suptotalrealpayofamt, stdsuptotalcalofamt, stdsuptotalnotcalofamt, stdsuptotalsettleofamt, stdsuptotalplanpayofamt, stdsuptotalrealpayofamt, suptotalcaltaxamt, suptotalnotcaltaxamt, suptotalsettletaxamt, suptotalplanpaytaxamt, suptotalrealpaytaxamt, stdsuptotalcaltaxamt, stdsuptotalnotcaltaxamt, stdsuptotalsettletaxamt, stdsuptplanpaytaxamt, stdsuptrealpaytaxamt";
        // Loads only the listed header fields. Each bill is loaded again in full inside the loop
        // so that its entries and contract are available.
        DynamicObject[] settleInfoCols = BusinessDataServiceHelper.load("pmct_outcontract_settle",
                settleInfoPro, qFilters);
        // Both entries are cleared before the empty-result check. A query with no matches
        // therefore leaves the form with no rows and only a tip.
        model.deleteEntryData("entryentity");
        model.deleteEntryData("subentryentity");
        if (settleInfoCols == null || settleInfoCols.length <= 0) {
            view.showTipNotification(ResManager.loadKDString("无关联数据。", "ContractCostHelper_3", "pmgt-pmco-business", new Object[0]));
            return;
        }
        view.updateView("entryentity");
        //历史结算拆分列表 根据结算id分组
        HashMap<Long, BigDecimal> hisSplitAmtMap = getHisSplitAmt(model);
        // All rows are filled between beginInit and the matching endInit at the end of the method.
        // The grids are then refreshed with updateView.
        model.beginInit();
        // 遍历结算信息列表
        for (DynamicObject settleObj : settleInfoCols) {
            // Full reload of the settlement. It supplies itementry, contract.billno and the
            // currency fields that the partial load above does not select.
            DynamicObject info = BusinessDataServiceHelper.loadSingle(settleObj.getPkValue(), "pmct_outcontract_settle");
            DynamicObject contract = info.getDynamicObject("contract");
            // A settlement without a contract skips the pay-control check and is always processed.
            // One with a contract is kept only if that contract uses settlement control.
            if (contract != null) {
                // The contract reference on the settlement is reloaded as a full pmct_outcontract
                // object so that contractpaycontrol can be read.
                contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
                // 只处理合同付款控制方式为结算控制的合同
                if (!StringUtils.equals(contract.getString("contractpaycontrol"), "settlecontrol")) {
                    continue;
                }
            }
            // 币别信息--合同结算单
            boolean isMultiCurrency = info.getBoolean("ismulticurrency");
            // 结算历史拆分金额
            BigDecimal hisSplitAmt = BigDecimal.ZERO;
            // The map is null when no other cost bill matched. Keys are settlement ids, so the
            // primary key is parsed to a long for lookup.
            if (hisSplitAmtMap != null && hisSplitAmtMap.containsKey(Long.parseLong(info.getPkValue().toString()))) {
                hisSplitAmt = hisSplitAmtMap.get(Long.parseLong(info.getPkValue().toString()));
            }
            // 结算含税金额--合同结算单
            BigDecimal settleAmount = info.getBigDecimal("settleamount");
            // 如果结算单币别和成本维度币别不一致，转换结算信息金额为项目币
            BigDecimal exchangeRate = BigDecimal.ONE;
            // exchangeRate stays 1 and settleAmount stays unconverted unless the settlement is
            // flagged multi-currency.
            if (isMultiCurrency) {
                DynamicObject currency = info.getDynamicObject("currency"); // 币别
                DynamicObject stdCurrency = info.getDynamicObject("stdcurrency"); // 本位币
                DynamicObject exRateTable = info.getDynamicObject("exratetable"); // 汇率表
                exchangeRate = info.getBigDecimal("exchangerate"); // 汇率
                // 成本维度币别
                DynamicObject thisCurrency = model.getDataEntity().getDynamicObject("currency");
                // If the bill's currency or the cost bill's currency is null, no conversion is
                // done and the original amount is used.
                if (currency != null && thisCurrency != null) {
                    // When the cost currency is the bill's base currency, the amount is multiplied
                    // by the bill's stored rate. For example, 1000 at rate 7.1 becomes 7100.
                    if (stdCurrency.getPkValue().equals(thisCurrency.getPkValue())) {// 成本币别=本位币
                        settleAmount = settleAmount.multiply(exchangeRate);// 金额 = 本位币金额*汇率
                    } else {
                        // When the cost currency is the bill's own currency, the amount is left as
                        // is and the rate is reset to 1.
                        if (currency.getPkValue().equals(thisCurrency.getPkValue())) {// 成本维度币别=原币则汇率为1
                            exchangeRate = BigDecimal.ONE;
                        } else {
                            // 按汇率表重新计算汇率
                            exchangeRate = CurrencyHelper.getExChangeRate(currency.getLong("id"),
                                    stdCurrency.getLong("id"), exRateTable.getLong("id"), Date.from(Instant.now()));
                            // Otherwise the rate is fetched from the bill's exchange-rate table
                            // for the current moment, from bill currency to base currency. The
                            // amount is then multiplied by it.
                            settleAmount = settleAmount.multiply(exchangeRate);// 金额 = 本位币金额*汇率
                        }
                    }
                }
            }
            // 如果结算拆分金额等于结算金额则不添加
            if (hisSplitAmt.compareTo(settleAmount) != 0) {
                // 创建一笔合同信息
                int index = model.createNewEntryRow("entryentity");
                // A row is created only when the history split differs from the settlement amount.
                // compareTo ignores scale, so 300.00 and 300 count as fully split and the
                // settlement is skipped.
                model.setValue("contract", info.get("contract"), index);// 合同
                model.setValue("contractnumber", info.get("contract.billno"), index);// 合同编号
                model.setValue("settlenumber", info.get("billno"), index);// 结算编号
                model.setValue("settleid", info.getPkValue(), index);// 结算id
                model.setValue("settleperiod", info.get("period"), index);// 结算期间
                // Stores the possibly converted amount. Later remainder calculations on this row
                // therefore work in the cost currency.
                model.setValue("settleamount", settleAmount, index);// 结算含税金额--合同成本表
                model.setValue("settlesplitamount", hisSplitAmt, index);// 汇总拆分金额--合同成本表-历史拆分金额
                model.setValue("entrycomment", info.get("description"), index);// 备注

                // Returns null when the settlement does not use a listing or has no listing rows.
                // The amount-detail branch below is then used.
                List<DynamicObject> collection = autoGetSplitData(info);// 取结算清单
                if (collection == null || collection.isEmpty()) {// 如果没有清单，取结算金额明细 ，否则取清单实现转入
                    DynamicObjectCollection itemEntryCol = info.getDynamicObjectCollection("itementry");
                    // Making this the current entry row makes the subentryentity operations below
                    // act on this settlement's children. The delete clears any children it already
                    // has.
                    model.setEntryCurrentRowIndex("entryentity", index);
                    model.deleteEntryData("subentryentity");
                    for (DynamicObject dynamicObject : itemEntryCol) {
                        DynamicObject budget = dynamicObject.getDynamicObject("paybudgetitem");
                        Set<Long> costItems = new HashSet<>();
                        // A pay-budget item yields cost items only when a cost dimension is set.
                        // Otherwise costItems stays empty and a plain row is added further down.
                        if (budget != null) {
                            //当成本维度不为空时，带出应付预算对应的业务口径，没有则带出空
                            if (model.getValue("costdimension") != null) {
                                DynamicObject costDimension = (DynamicObject) model.getValue("costdimension");
                                DynamicObject project = (DynamicObject) model.getValue("project");
                                long outBudgetId = Long.parseLong(budget.getPkValue().toString());
                                long projectId = Long.parseLong(project.getPkValue().toString());
                                long costDimensionId = Long.parseLong(costDimension.getPkValue().toString());
                                costItems = CostItemHelper.getCostItemsByProBudget(outBudgetId, projectId, costDimensionId);
                            }
                            // One child row is added per cost item mapped from the budget item,
                            // project and cost dimension. Each row repeats the settlement number,
                            // pay-item name and budget item.
                            if (costItems.size() > 0) {
                                for (Long costItem : costItems) {
                                    int row = model.createNewEntryRow("subentryentity");
                                    model.setValue("subsettlenumber", info.getString("billno"), row);
                                    // Reads the pay item's name, so each amount-detail row is
                                    // expected to carry a pay item.
                                    model.setValue("listingname", dynamicObject.getDynamicObject("payitem").getString("name"), row);
                                    model.setValue("budgetitem", budget, row);
                                    DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem,
                                            "pmbs_costitem");
                                    model.setValue("costitem", costItemObj, row);//业务口径
                                }
                            }
                        }
                        // Fallback for details with no budget item or no mapped cost item: one
                        // child row with only the settlement number and pay-item name.
                        if (budget == null || costItems.size() == 0) {
                            int newEntryRow = model.createNewEntryRow("subentryentity");
                            model.setValue("subsettlenumber", info.getString("billno"), newEntryRow);
                            model.setValue("listingname",
                                    dynamicObject.getDynamicObject("payitem").getString("name"), newEntryRow);
                        }
                    }
                } else {
                    // Listing path. Child rows come from the listing rows and the synthesized
                    // amount-detail rows returned by autoGetSplitData.
                    loadItemInfo(index, info.getString("billno"), collection, model);
                }
                // Example: settlement 1000 (already in the cost currency), history split 300 gives a
                // current split of 700.
                BigDecimal curSplitAmt = settleAmount.subtract(hisSplitAmt);
                DynamicObject rowEntity = model.getEntryRowEntity("entryentity", index);
                if (rowEntity.getDynamicObjectCollection("subentryentity").size() > 0) {
                    // When the settlement has any child rows, the whole current split is written
                    // to the first child row of the current parent.
                    model.setValue("amount", curSplitAmt, 0);
                }
                // The current split is everything not yet split. For example, 1000 − 300 = 700.
                model.setValue("splitamount", curSplitAmt, index);// 本次拆分金额
                // With curSplitAmt equal to settle minus history, this always yields zero here.
                // For example, 1000 − 300 − 700 = 0. It changes only when the user later edits
                // splitamount.
                BigDecimal unSplitAmt = settleAmount.subtract(hisSplitAmt).subtract(curSplitAmt);
                model.setValue("unsplitamount", unSplitAmt, index);// 未拆分金额=结算含税金额--合同结算单-历史拆分金额-本次拆分金额
            }
        }
        model.endInit();
        // Refreshing both grids after endInit makes the rows filled in init mode visible on the
        // form.
        view.updateView("entryentity");
        view.updateView("subentryentity");
    }

    /**
     * description: 根据拉取的结算清单转入合同成本单据内
     *
     * @param index
     * @param settleNumber
     * @param collection
     * @param model
     * @return void
     */
    public static void loadItemInfo(int index, String settleNumber, List<DynamicObject> collection, IDataModel model) {
        // Selects the parent row and clears its existing children, so a reload replaces rather
        // than appends child rows.
        model.setEntryCurrentRowIndex("entryentity", index);
        model.deleteEntryData("subentryentity");
        // Project is read only when a cost dimension and budget are present. In that case it must
        // be set, or getPkValue throws.
        DynamicObject project = (DynamicObject) model.getValue("project");
        // An empty or null list still produces one child row carrying only the settlement number.
        if (collection != null && collection.size() != 0) {
            for (DynamicObject info : collection) {
                DynamicObject outBudget = info.getDynamicObject("outbudget");
                Set<Long> costItems = new HashSet<>();
                if (outBudget != null) {
                    if (model.getValue("costdimension") != null) {
                        DynamicObject costDimension = (DynamicObject) model.getValue("costdimension");
                        long outBudgetId = Long.parseLong(outBudget.getPkValue().toString());
                        long projectId = Long.parseLong(project.getPkValue().toString());
                        long costDimensionId = Long.parseLong(costDimension.getPkValue().toString());
                        // Cost items come from the listing row's budget item, the project and the
                        // cost dimension. Each one becomes its own child row.
                        costItems = CostItemHelper.getCostItemsByProBudget(outBudgetId, projectId, costDimensionId);
                    }
                    if (costItems.size() > 0) {
                        for (Long costItem : costItems) {
                            int row = model.createNewEntryRow("subentryentity");
                            model.setValue("subsettlenumber", settleNumber, row);
                            model.setValue("listingname", info.getString("listingname"), row);
                            model.setValue("budgetitem", info.getDynamicObject("outbudget"), row);
                            DynamicObject costItemObj = BusinessDataServiceHelper.loadSingle(costItem,
                                    "pmbs_costitem");
                            model.setValue("costitem", costItemObj, row);
                        }
                    }
                }
                // Listing rows with no budget item or no mapped cost item get a single child row
                // with the settlement number and listing name.
                if (outBudget == null || costItems.size() == 0) {
                    int row = model.createNewEntryRow("subentryentity");
                    model.setValue("subsettlenumber", settleNumber, row);
                    model.setValue("listingname", info.getString("listingname"), row);
                }
            }
        } else {
            int newEntryRow = model.createNewEntryRow("subentryentity");
            model.setValue("subsettlenumber", settleNumber, newEntryRow);
        }
    }

    /**
     * description: 设置成本合计金额
     *
     * @param model
     * @return void
     */
    public static void setCostAmt(IDataModel model) {
        // The cost total is the sum of the current split amounts of all settlement rows. For
        // example, 700 + 200 = 900.
        BigDecimal costAmt = sumAmount("entryentity", "splitamount", model);
        model.setValue("costamount", costAmt);
    }

    /**
     * description: 计算合同成本单汇总的金额
     *
     * @param entryKey
     * @param columnName
     * @param model
     * @return java.math.BigDecimal
     */
    public static BigDecimal sumAmount(String entryKey, String columnName, IDataModel model) {
        BigDecimal totalAmt = BigDecimal.ZERO;
        int rowCount = model.getEntryRowCount(entryKey);
        for (int i = 0; i < rowCount; i++) {
            // Each cell must hold a BigDecimal. A null value makes add throw. With zero rows the
            // result is zero.
            BigDecimal splitAmt = (BigDecimal) model.getValue(columnName, i);
            totalAmt = totalAmt.add(splitAmt);
        }
        return totalAmt;
    }

    /**
     * description: 获取合同成本单需要过滤的条件
     *
     * @param model
     * @return kd.bos.orm.query.QFilter[]
     */
    public static QFilter[] getSplitInfoFilter(IDataModel model) {
        DynamicObject project = (DynamicObject) model.getValue("project");
        DynamicObject period = (DynamicObject) model.getValue("period");
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        // Unlike the settlement filter, this compares the cost bill's period end date, not a date
        // field on the bill itself.
        QFilter periodFilter = new QFilter("period.enddate", "<=", period.getDate("enddate"));
        QFilter commonFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        Object costDimensionObj = model.getValue("costdimension");
        if (costDimensionObj != null) {
            DynamicObject costDimension = (DynamicObject) costDimensionObj;
            // The cost dimension condition is chained onto the status filter with and. Bills for
            // other dimensions are not counted when a dimension is chosen.
            commonFilter.and("costdimension", "=", Long.parseLong(costDimension.getPkValue().toString()));
        }
        return new QFilter[]{projectFilter, periodFilter, commonFilter};
    }

    /**
     * description: 按结算id汇总历史拆分金额，不包含当前合同成本单的拆分
     *
     * @param model
     * @return java.util.HashMap<java.lang.Long, java.math.BigDecimal>
     */
    public static HashMap<Long, BigDecimal> getHisSplitAmt(IDataModel model) {
        QFilter[] qFilters = getSplitInfoFilter(model);
        String selectPro = "entryentity.splitamount,entryentity.settleid";
        // Only the split amount and settlement id of each entry row are loaded. That is all the
        // aggregation below needs.
        DynamicObject[] contCostCols = BusinessDataServiceHelper.load("pmco_contractcost", selectPro, qFilters);
        if (contCostCols != null && contCostCols.length > 0) {
            // 过滤掉当前合同成本拆分信息
            List<DynamicObject> dynamicObjects = Arrays.stream(contCostCols).filter(e -> !e.getPkValue().equals(model.getDataEntity().getPkValue())).collect(Collectors.toList());
            HashMap<Long, BigDecimal> map = new HashMap<>();
            for (DynamicObject contCost : dynamicObjects) {
                DynamicObjectCollection entries = contCost.getDynamicObjectCollection("entryentity");
                if (entries != null && entries.size() > 0) {
                    for (DynamicObject settleInfo : entries) {
                        Long settleId = settleInfo.getLong("settleid");
                        BigDecimal splitAmt = settleInfo.getBigDecimal("splitamount");
                        // Splits of the same settlement across bills are added together. For
                        // example, 300 in one bill and 200 in another give 500 for that settlement
                        // id.
                        if (map.containsKey(settleId)) {
                            BigDecimal rs = map.get(settleId).add(splitAmt);
                            map.put(settleId, rs);
                        } else {
                            map.put(settleId, splitAmt);
                        }
                    }
                }
            }
            // If every matched bill was the current one, an empty map is returned rather than
            // null.
            return map;
        } else {
            // null when no bill matched. loadSettleInfo then treats every history split as zero.
            return null;
        }
    }

    /**
     * description: 计算单条合同拆分记录的未拆分金额
     *
     * @param index
     * @param model
     * @return void
     */
    public static void calUnSplitAmt(int index, IDataModel model) {
        BigDecimal settleAmt = (BigDecimal) model.getValue("settleamount", index);
        BigDecimal settleSplitAmt = (BigDecimal) model.getValue("settlesplitamount", index);
        BigDecimal splitAmt = (BigDecimal) model.getValue("splitamount", index);
        // For example, settlement 1000, history split 300 and current split 500 leave 200 unsplit.
        BigDecimal unSplitAmt = settleAmt.subtract(settleSplitAmt).subtract(splitAmt);// 未拆分金额=结算含税金额--合同结算单-历史拆分金额-本次拆分金额
        model.setValue("unsplitamount", unSplitAmt, index);
    }

    /**
     * description:自动拉取符合条件的结算清单
     *
     * @param object 一笔合同结算单
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject> 结算清单
     */
    public static List<DynamicObject> autoGetSplitData(DynamicObject object) {
        // 获取合同结算单信息
        DynamicObject info = BusinessDataServiceHelper.loadSingle(object.getPkValue(), "pmct_outcontract_settle");
        //结算清单
        DynamicObjectCollection listmodelentry = info.getDynamicObjectCollection("listmodelentry");
        //金额明细
        DynamicObjectCollection itementry = info.getDynamicObjectCollection("itementry");
        //是否使用清单
        boolean isOnList = info.getBoolean("isonlist");
        // Returns null when the bill is not flagged to use a listing or has no listing rows. The
        // caller then falls back to the amount details.
        if (listmodelentry == null || listmodelentry.size() <= 0 || !isOnList) {
            return null;
        } else {
            List<DynamicObject> list = new ArrayList<>();
            for (int i = 0; i < listmodelentry.size(); i++) {
                // A null listing row stops the scan, so rows after it are not collected.
                if (listmodelentry.get(i) == null) {
                    break;
                }
                String cmptype = listmodelentry.get(i).getString("cmptype");
                // Listing groups marked "(-)" contribute negated amounts and "(+)" groups
                // contribute as they are. Any other type is left out of the result.
                switch (cmptype) {
                    case "(-)":
                        DynamicObjectCollection listentry = listmodelentry.get(i).getDynamicObjectCollection("listentry");
                        for (DynamicObject dynamicObject : listentry) {
                            // The amount is negated in place on this freshly loaded bill, so 50
                            // becomes −50. The caller's object is not the one changed.
                            dynamicObject.set("thisamount", BigDecimal.ZERO.subtract(dynamicObject.getBigDecimal("thisamount")));
                        }
                        list.addAll(listmodelentry.get(i).getDynamicObjectCollection("listentry"));
                        break;
                    case "(+)":
                        list.addAll(listmodelentry.get(i).getDynamicObjectCollection("listentry"));
                        break;
                    default:
                        break;
                }
            }

            // The flag records whether the current amount-detail row is referenced by any listing
            // row. It is reset after each match.
            int flag = 0;
            for (DynamicObject dynamicObject : itementry) {
                DynamicObject payitem = dynamicObject.getDynamicObject("payitem");
                String direction = payitem.getString("direction");
                BigDecimal amount = dynamicObject.getBigDecimal("amount");
                DynamicObject paybudgetitem = dynamicObject.getDynamicObject("paybudgetitem");

                for (DynamicObject listModel : listmodelentry) {
                    for (DynamicObject settleList : listModel.getDynamicObjectCollection("listentry")) {
                        // A detail counts as covered when its primary key equals a listing row's
                        // payitemid read as a Long. Covered details are skipped because the
                        // listing already represents them.
                        if (dynamicObject.getPkValue().equals(settleList.getLong("payitemid"))) {
                            flag++;
                            break;
                        }
                    }
                    if (flag != 0) {
                        break;
                    }
                }
                if (flag != 0) {
                    flag = 0;
                    continue;
                }
                // Uncovered details with direction "02" are ignored and those with "01" are
                // negated. Other directions keep their sign.
                if (StringUtils.equals("02", direction)) {
                    continue;
                }
                if (StringUtils.equals("01", direction)) {
                    amount = BigDecimal.ZERO.subtract(amount);
                }
                // 金额明细中不在结算清单列表中的结算金额明细，取一笔清单信息
                MainEntityType type = EntityMetadataCache.getDataEntityType("pmct_outcontract_settle");
                EntityType listentry = type.getAllEntities().get("listentry");
                DynamicObject dy = new DynamicObject(listentry);
                dy.set("thisamount", amount);
                dy.set("outbudget", paybudgetitem);
                // The listing name is the localized pay-item label filled with the pay item's
                // name.
                dy.set("listingname", String.format(ResManager.loadKDString("支付项：%s", "ContractCostHelper_4", "pmgt-pmco-business", new Object[0]), payitem.getString("name")));
                list.add(dy);
            }
            // The result holds the signed listing rows first, followed by one synthesized row per
            // uncovered, non-"02" amount detail.
            return list;
        }
    }


}
