/*
 * Finds the cost items that belong to one project budget within one project and one cost
 * dimension.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 成本项（业务口径）查询
 */
public class CostItemHelper {

    /**
     * @Description: 项目预算在该项目、该成本维度下对应的成本项id
     */
    public static Set<Long> getCostItemsByProBudget(long proBudgetId, long projectId, long costDimensionId) {
        QFilter filter = new QFilter("probudget", "=", proBudgetId).and("project", "=", projectId)
                .and("costdimension", "=", costDimensionId);
        // Only the id field is loaded. Duplicate keys collapse in the set, and no match gives an
        // empty set.
        return Arrays.stream(BusinessDataServiceHelper.load("pmbs_costitem", "id", filter.toArray()))
                .map(costItem -> (Long) costItem.getPkValue()).collect(Collectors.toSet());
    }
}
