// Stand-in for the platform API: the data model of a form, over one bill held in memory.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {

    private final DynamicObject data;

    /** The entry that holds each field key, "" for the header. */
    private final Map<String, String> fieldOwners = new HashMap<>();

    /** The parent entry of each entry, "" for the header. */
    private final Map<String, String> entryParents = new HashMap<>();

    private final Map<String, DynamicObjectType> entryTypes = new HashMap<>();

    private final Map<String, Integer> currentRows = new HashMap<>();

    public DataModel(DynamicObject data) {
        this.data = data;
        index(data.getDynamicObjectType(), "");
    }

    private void index(DynamicObjectType type, String entry) {
        for (IDataEntityProperty item : type.getProperties()) {
            fieldOwners.putIfAbsent(item.getName(), entry);
        }
        for (IDataEntityProperty item : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) item;
            if (property.isEntry()) {
                entryParents.put(property.getName(), entry);
                entryTypes.put(property.getName(), property.getItemType());
                index(property.getItemType(), property.getName());
            }
        }
    }

    /** The rows of an entry; an inner entry's rows are those of its parent entry's current row. */
    private DynamicObjectCollection rows(String entryKey) {
        String parent = entryParents.get(entryKey);
        if (parent == null) {
            throw new IllegalArgumentException(data.getDynamicObjectType().getName() + " has no entry " + entryKey);
        }
        if (parent.isEmpty()) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject owner = row(parent, getEntryCurrentRowIndex(parent));
        return owner == null ? new DynamicObjectCollection(entryTypes.get(entryKey)) : owner.getDynamicObjectCollection(entryKey);
    }

    private DynamicObject row(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The object that holds a field: the bill, or the given (else the current) row of its entry. */
    private DynamicObject holder(String key, Integer row) {
        String entry = fieldOwners.get(key);
        if (entry == null) {
            throw new IllegalArgumentException(data.getDynamicObjectType().getName() + " has no field " + key);
        }
        if (entry.isEmpty()) {
            return data;
        }
        return row(entry, row == null ? getEntryCurrentRowIndex(entry) : row);
    }

    private void set(String key, Object value, Integer row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            throw new IndexOutOfBoundsException(key + " has no row " + row);
        }
        DynamicProperty property = holder.getDynamicObjectType().getProperty(key);
        if ("mulref".equals(property.getKind()) && value instanceof Object[]) {
            DynamicObjectCollection references = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(property.getRefEntity()));
            for (Object pk : (Object[]) value) {
                references.add(BusinessDataServiceHelper.loadSingle(pk, property.getRefEntity()));
            }
            value = references;
        }
        // The value is stored directly on the holder, so none of the property-changed events that
        // the platform raises on setValue reach any plug-in.
        holder.set(key, value);
    }

    @Override
    public void setValue(String key, Object value) {
        set(key, value, null);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        set(key, value, row);
    }

    private Object get(String key, Integer row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public Object getValue(String key) {
        return get(key, null);
    }

    @Override
    public Object getValue(String key, int row) {
        return get(key, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey).clear();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return row(entryKey, row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = rows(entryKey);
        rows.addNew();
        return rows.size() - 1;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        rows(entryKey).add(row, new DynamicObject(entryTypes.get(entryKey)));
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored, and the same bill comes back with all its rows either
     * way, whereas the platform uses this argument to decide whether entry rows are loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDynamicObjectType();
    }

    /** The rows are the bill's own, so there is no cache to refresh. */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** No change events run here, so there is nothing to hold back. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
