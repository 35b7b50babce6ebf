// Stand-in for the platform API: the in-memory store behind the service helpers, a map per entity.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    /** Gives ids to the object and its rows that lack one, then keeps a copy that holds references by pk. */
    public static synchronized void save(DynamicObject object) {
        assignIds(object);
        table(object.getDynamicObjectType().getName()).put(key(object.getPkValue()), copy(object, null));
    }

    /** Fresh copies of the stored objects of the entity that pass every filter, sorted by "field [asc|desc]". */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        Map<String, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : table(entity).values()) {
            DynamicObject object = copy(stored, loaded);
            if (filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(object))) {
                result.add(object);
            }
        }
        if (orderBy != null) {
            String[] order = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> comparator = Comparator.comparing(object -> (Comparable) object.get(order[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
            result.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        }
        return result;
    }

    /** Fresh copies of the stored objects with these pks, in their order; a pk not stored is left out. */
    public static synchronized DynamicObject[] load(String entity, Object[] pks) {
        Map<String, DynamicObject> loaded = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = table(entity).get(key(pk));
            if (stored != null) {
                result.add(copy(stored, loaded));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = load(entity, filters, null);
        found.forEach(object -> table(entity).remove(key(object.getPkValue())));
        return found.size();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static void assignIds(DynamicObject object) {
        Object pk = object.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            object.set("id", DB.genLongIds(object.getDynamicObjectType().getName(), 1)[0]);
        }
        for (IDataEntityProperty item : object.getDynamicObjectType().getProperties()) {
            if (((DynamicProperty) item).isEntry()) {
                object.getDynamicObjectCollection(item.getName()).forEach(DataStore::assignIds);
            }
        }
    }

    /**
     * Copies an object with its rows. Without a map of loaded objects, references keep only their
     * pk; with one, each resolves to one copy of the stored object per entity and pk.
     */
    private static DynamicObject copy(DynamicObject source, Map<String, DynamicObject> loaded) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        fill(source, copy, loaded);
        return copy;
    }

    private static void fill(DynamicObject source, DynamicObject target, Map<String, DynamicObject> loaded) {
        for (IDataEntityProperty item : source.getDynamicObjectType().getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            Object value = source.get(property.getName());
            if (property.isEntry()) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row, loaded)));
            } else if (value instanceof DynamicObject) {
                target.set(property.getName(), reference(property.getRefEntity(), ((DynamicObject) value).getPkValue(), loaded));
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection references = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(property.getRefEntity()));
                ((DynamicObjectCollection) value).forEach(row -> references.add(reference(property.getRefEntity(), row.getPkValue(), loaded)));
                target.set(property.getName(), references);
            } else {
                target.set(property.getName(), value);
            }
        }
    }

    private static DynamicObject reference(String entity, Object pk, Map<String, DynamicObject> loaded) {
        DynamicObject reference = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        reference.set("id", pk);
        if (loaded == null) {
            return reference;
        }
        DynamicObject known = loaded.putIfAbsent(entity + "#" + key(pk), reference);
        if (known != null) {
            return known;
        }
        DynamicObject stored = table(entity).get(key(pk));
        if (stored != null) {
            fill(stored, reference, loaded);
        }
        return reference;
    }
}
