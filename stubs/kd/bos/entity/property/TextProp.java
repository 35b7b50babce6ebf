// Stand-in for the platform API: a text field with its maximum length.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private final int maxLength;

    public TextProp(String name, int maxLength) {
        super(name, "text", null, null);
        this.maxLength = maxLength;
    }

    public int getMaxLenth() {
        return maxLength;
    }
}
