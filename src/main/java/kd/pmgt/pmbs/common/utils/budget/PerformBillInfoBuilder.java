/*
 * Fills a single PerformBillInfo through chained setters, each of which returns the builder.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * @Description: PerformBillInfo 构建器
 */
public class PerformBillInfoBuilder {

    /**
     * Only one instance is ever created for each builder.
     */
    private final PerformBillInfo billInfo = new PerformBillInfo();

    public PerformBillInfoBuilder formBillId(String formBillId) {
        billInfo.formBillId = formBillId;
        return this;
    }

    public PerformBillInfoBuilder id(long id) {
        billInfo.id = id;
        return this;
    }

    public PerformBillInfoBuilder billNo(String billNo) {
        billInfo.billNo = billNo;
        return this;
    }

    public PerformBillInfoBuilder billName(String billName) {
        billInfo.billName = billName;
        return this;
    }

    public PerformBillInfoBuilder creator(DynamicObject creator) {
        billInfo.creator = creator;
        return this;
    }

    public PerformBillInfoBuilder createDate(Date createDate) {
        billInfo.createDate = createDate;
        return this;
    }

    public PerformBillInfoBuilder auditor(DynamicObject auditor) {
        billInfo.auditor = auditor;
        return this;
    }

    public PerformBillInfoBuilder auditDate(Date auditDate) {
        billInfo.auditDate = auditDate;
        return this;
    }

    public PerformBillInfoBuilder contractCurrency(DynamicObject contractCurrency) {
        billInfo.contractCurrency = contractCurrency;
        return this;
    }

    public PerformBillInfoBuilder amountType(PerformAmountTypeEnum amountType) {
        billInfo.amountType = amountType;
        return this;
    }

    /**
     * Returns the same object on every call, so setters called after build still change the info
     * already handed out.
     */
    public PerformBillInfo build() {
        return billInfo;
    }
}
