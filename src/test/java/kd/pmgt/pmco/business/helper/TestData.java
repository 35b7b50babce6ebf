package kd.pmgt.pmco.business.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds and saves the tests' data in the stand-in's store. */
final class TestData {

    private TestData() {
    }

    /** A new object of the entity with the given field, value pairs. */
    static DynamicObject create(String entity, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    /** Saves the objects; each gets its id. Returns the first. */
    static DynamicObject save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
        return objects[0];
    }

    static DynamicObject save(String entity, Object... fieldValues) {
        return save(create(entity, fieldValues));
    }

    /** A fresh copy of the object as stored. */
    static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDynamicObjectType().getName());
    }

    static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }
}
