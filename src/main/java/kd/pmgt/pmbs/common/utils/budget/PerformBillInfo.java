/*
 * Holds the bill data written into project budget perform entries. Its package-private fields are
 * filled by PerformBillInfoBuilder, and any field left unset stays null, or 0 for the id.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * @Description: 写入项目预算执行明细的单据信息，由 PerformBillInfoBuilder 构建
 */
public class PerformBillInfo {

    /**
     * Compared with the primary key of a perform entry's billtype, so it must equal the stored
     * key, including its type.
     */
    String formBillId;

    long id;

    String billNo;

    String billName;

    DynamicObject creator;

    Date createDate;

    DynamicObject auditor;

    Date auditDate;

    DynamicObject contractCurrency;

    /**
     * Its value selects and tags perform rows. Left null, the update helpers throw
     * NullPointerException when they read it.
     */
    PerformAmountTypeEnum amountType;

    public String getFormBillId() {
        return formBillId;
    }

    public long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillName() {
        return billName;
    }

    public DynamicObject getCreator() {
        return creator;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public DynamicObject getAuditor() {
        return auditor;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public DynamicObject getContractCurrency() {
        return contractCurrency;
    }

    public PerformAmountTypeEnum getAmountType() {
        return amountType;
    }
}
