/*
 * Lists the billstatus codes written on perform entries: "B" when submitted and "C" when audited.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * @Description: 单据状态
 */
public enum StatusEnum {
    SUBMIT("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
