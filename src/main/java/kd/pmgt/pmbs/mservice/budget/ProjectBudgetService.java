package kd.pmgt.pmbs.mservice.budget;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description: 项目预算服务
 */
public interface ProjectBudgetService {

    /**
     * @Description: 按单据的预算登记执行该操作对预算的占用、执行或退回
     */
    void updateBudget(DynamicObject bill, String operateKey);
}
