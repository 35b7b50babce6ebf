/*
 * Evaluates a bill filter formula written as a JSON object of field keys and expected values. The
 * bill matches only when every key agrees, and a blank formula yields null instead of a verdict.
 */
package kd.pmgt.pmbs.business.budget;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * @Description: 预算登记的单据过滤公式
 */
public class ProjectCloudFunctionHelper {

    /**
     * @Description: 公式是字段标识到取值的JSON对象：单据每个字段都等于该值（引用按主键）时为TRUE，否则为FALSE；公式为空时为null
     */
    public Boolean checkFunctionCondition(String formulaJson, DynamicObject bill) {
        if (StringUtils.isBlank(formulaJson)) {
            return null;
        }
        JSONObject formula = new JSONObject(formulaJson);
        for (String key : formula.keySet()) {
            Object actual = bill.get(key);
            // A reference field is compared by its primary key, so the JSON must hold the
            // referenced id.
            if (actual instanceof DynamicObject) {
                actual = ((DynamicObject) actual).getPkValue();
            }
            Object expected = formula.get(key);
            // Two numbers are compared by value, so a Long 5 matches a JSON 5.0. Anything else is
            // compared by its string form. An empty object "{}" has no keys and yields TRUE.
            boolean same = actual instanceof Number && expected instanceof Number
                    ? new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0
                    : String.valueOf(actual).equals(String.valueOf(expected));
            if (!same) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
