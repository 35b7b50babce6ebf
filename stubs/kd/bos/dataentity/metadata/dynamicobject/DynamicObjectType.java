// Stand-in for the platform API: the type of a data object or of an entry row.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty findProperty(String name) {
        for (IDataEntityProperty property : properties) {
            if (property.getName().equals(name)) {
                return (DynamicProperty) property;
            }
        }
        return null;
    }

    /** Like findProperty, but a name this type lacks is an error that names entity and field. */
    public DynamicProperty getProperty(String name) {
        DynamicProperty property = findProperty(name);
        if (property == null) {
            throw new IllegalArgumentException(this.name + " has no field " + name);
        }
        return property;
    }

    public DynamicProperty getPrimaryKey() {
        return findProperty("id");
    }
}
