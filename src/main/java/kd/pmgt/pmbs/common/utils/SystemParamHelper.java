/*
 * Reads an application parameter set for an organisation from the pmbs_sysparam table.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description: 系统参数
 */
public class SystemParamHelper {

    /**
     * @Description: 应用在组织下的参数值，"true"/"false"转为Boolean；未设置时为null
     */
    public static Object getSystemParameter(String key, String app, long orgId) {
        QFilter filter = new QFilter("paramkey", "=", key).and("app", "=", app).and("org", "=", orgId);
        DynamicObject param = BusinessDataServiceHelper.loadSingle("pmbs_sysparam", "paramvalue", filter.toArray());
        if (param == null) {
            return null;
        }
        String value = param.getString("paramvalue");
        // Only the exact strings "true" and "false" become Booleans; "TRUE" stays a String.
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }
}
