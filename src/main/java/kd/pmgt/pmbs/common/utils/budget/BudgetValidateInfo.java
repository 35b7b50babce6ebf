/*
 * Holds a validation result: whether it passed, and the newline-joined failure messages.
 */
package kd.pmgt.pmbs.common.utils.budget;

/**
 * @Description: 预算校验结果：是否通过，以及未通过的预算项
 */
public class BudgetValidateInfo {

    private final boolean success;

    private final String message;

    public BudgetValidateInfo(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
