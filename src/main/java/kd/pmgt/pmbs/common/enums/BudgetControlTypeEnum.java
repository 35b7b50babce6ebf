/*
 * Lists the control operation kinds, stored as controltype on execution records. releaseRecords
 * treats any stored value other than "take" as exec.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @Description: 预算控制类型
 */
public enum BudgetControlTypeEnum {
    TAKEOPERATION("take"),
    EXECOPERATION("exec");

    private final String value;

    BudgetControlTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
