// Stand-in for the platform API: queries on the in-memory store; whole objects come back as rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(DataStore.load(entityName, filters, null));
        return rows;
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.exists(entityName, pk);
    }
}
