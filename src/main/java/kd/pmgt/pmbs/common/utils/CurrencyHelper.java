/*
 * Looks up the exchange rate from one currency to another in a given rate table, as of a date.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 币别与汇率
 */
public class CurrencyHelper {

    /**
     * @Description: 汇率表中原币到目标币在该日期已生效的最新汇率；同一币别为1，没有汇率时为null
     */
    public static BigDecimal getExChangeRate(long currencyId, long stdCurrencyId, long exRateTableId, Date date) {
        // The same currency returns 1 without a query, whatever rate table is given.
        if (currencyId == stdCurrencyId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exRateTableId).and("fromcurrency", "=", currencyId)
                .and("tocurrency", "=", stdCurrencyId).and("effectdate", "<=", date);
        // Rows are sorted by newest effective date first, so the first row is the latest rate
        // effective on or before the date.
        DynamicObject[] exRates = BusinessDataServiceHelper.load("bd_exrate", "rate", filter.toArray(), "effectdate desc");
        return exRates.length == 0 ? null : exRates[0].getBigDecimal("rate");
    }
}
