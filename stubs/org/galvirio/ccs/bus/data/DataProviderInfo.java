/*
 * Stand-in for the host framework's description of one data channel: its path and attributes.
 */
package org.galvirio.ccs.bus.data;

import java.util.Map;
import java.util.TreeMap;

public class DataProviderInfo {

    public enum Attribute {
        UNITS, TYPE, DESCRIPTION
    }

    public enum Type {
        TRENDING
    }

    private final String path;
    private final Map<Attribute, Object> attributes;

    /**
     * The attributes are copied, so the caller may go on changing its map.
     */
    public DataProviderInfo(String path, Type type, String name, Map<Attribute, Object> attributes) {
        this.path = path;
        this.attributes = new TreeMap<>(attributes);
    }

    public String getPath() {
        return path;
    }

    public Object getAttributeValue(Attribute attribute) {
        return attributes.get(attribute);
    }

    @Override
    public String toString() {
        return path + " " + attributes;
    }
}
