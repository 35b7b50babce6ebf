// Stand-in for the platform API: entity metadata, read once from metadata/<entity>.txt on the class path.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    /**
     * First line: entity name and display name. Then one field a line, "name type [argument]",
     * an entry's fields indented two more spaces than the entry; "#" starts a comment.
     */
    private static MainEntityType read(String name) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".txt");
        if (in == null) {
            throw new IllegalArgumentException("no metadata for entity " + name);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] head = reader.readLine().trim().split("\\s+", 2);
            MainEntityType main = new MainEntityType(head[0], head.length > 1 ? head[1] : head[0]);
            List<DynamicObjectType> levels = new ArrayList<>();
            levels.add(main);
            String line;
            while ((line = reader.readLine()) != null) {
                String field = line.replaceAll("#.*", "");
                if (field.trim().isEmpty()) {
                    continue;
                }
                int depth = (field.length() - field.replaceAll("^ +", "").length()) / 2;
                String[] parts = field.trim().split("\\s+");
                while (levels.size() > depth + 1) {
                    levels.remove(levels.size() - 1);
                }
                DynamicObjectType owner = levels.get(depth);
                String argument = parts.length > 2 ? parts[2] : null;
                if (parts[1].endsWith("entry")) {
                    EntityType rowType = new EntityType(parts[0]);
                    rowType.getProperties().add(implicit("id", "long"));
                    rowType.getProperties().add(implicit("seq", "int"));
                    if ("treeentry".equals(parts[1])) {
                        rowType.getProperties().add(implicit("pid", "long"));
                    }
                    owner.getProperties().add(new DynamicProperty(parts[0], parts[1], null, rowType));
                    main.getAllEntities().put(parts[0], rowType);
                    levels.add(rowType);
                } else if ("text".equals(parts[1])) {
                    owner.getProperties().add(new TextProp(parts[0], argument == null ? 255 : Integer.parseInt(argument)));
                } else {
                    owner.getProperties().add(new DynamicProperty(parts[0], parts[1], argument, null));
                }
            }
            if (main.findProperty("id") == null) {
                main.getProperties().add(0, implicit("id", "long"));
            }
            return main;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DynamicProperty implicit(String name, String kind) {
        return new DynamicProperty(name, kind, null, null);
    }
}
