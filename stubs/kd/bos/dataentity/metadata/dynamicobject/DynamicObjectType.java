package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Stand-in for the Kingdee Cosmic platform's DynamicObjectType: the entity a bill belongs to.
 * No display names are held here, so getDisplayName() is null.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return null;
    }
}
