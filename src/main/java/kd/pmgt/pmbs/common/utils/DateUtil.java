/*
 * Compares two dates by calendar day only, ignoring the time of day.
 */
package kd.pmgt.pmbs.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description: 日期工具
 */
public class DateUtil {

    /**
     * @Description: 按自然日比较两个日期：早于为-1，同一天为0，晚于为1
     */
    public static int compareByDay(Date date1, Date date2) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // yyyyMMdd strings sort in date order for four-digit years, and signum turns the string
        // difference into -1, 0 or 1. The pattern is formatted in the default time zone.
        return Integer.signum(day.format(date1).compareTo(day.format(date2)));
    }
}
