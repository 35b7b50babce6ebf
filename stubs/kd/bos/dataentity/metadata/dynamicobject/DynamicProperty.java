// Stand-in for the platform API: a field of an entity type, with its schema type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    /** The schema type: text, long, int, decimal, boolean, date, ref, mulref, entry or treeentry. */
    private final String kind;

    /** The referenced entity of a ref or mulref field. */
    private final String refEntity;

    /** The row type of an entry field. */
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isEntry() {
        return itemType != null;
    }

    public Object getDefaultValue() {
        switch (kind) {
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Brings a value to the field's type, as the platform stores it. */
    public Object convert(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
            case "text":
                return value.toString();
            case "long":
                return ((Number) value).longValue();
            case "int":
                return ((Number) value).intValue();
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            default:
                return value;
        }
    }

    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }
}
