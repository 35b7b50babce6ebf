/*
 * Answers two yes/no questions about a project's budget control: whether a total budget control
 * table exists for it, and whether its costcontrol flag is set.
 */
package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 项目预算控制方式判断
 */
public class ProBudgetControlHelper {

    /**
     * @Description: 项目是否已升级到新预算控制：存在该项目的项目预算控制表
     */
    public static boolean checkIsNewProBudgetCtrl(long projectId) {
        QFilter projectFilter = new QFilter("tproject", "=", projectId);
        // Only existence matters here; the loaded control's contents are ignored.
        return BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl", new QFilter[]{projectFilter}) != null;
    }

    /**
     * @Description: 项目是否启用成本控制
     */
    public static boolean checkIsProCostControl(DynamicObject project) {
        return project.getBoolean("costcontrol");
    }
}
