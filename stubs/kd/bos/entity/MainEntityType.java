// Stand-in for the platform API: the type of a bill or base data entity.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final String displayName;

    private final Map<String, EntityType> allEntities = new HashMap<>();

    public MainEntityType(String name, String displayName) {
        super(name);
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Every entry type of the entity by name, at any depth. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
