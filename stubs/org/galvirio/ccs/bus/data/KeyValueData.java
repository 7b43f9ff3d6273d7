/*
 * Stand-in for the host framework's status bus data: keys and values, printed a line a key.
 */
package org.galvirio.ccs.bus.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueData {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public String toString() {
        StringBuilder lines = new StringBuilder();
        values.forEach((key, value) -> lines.append(key).append(" = ").append(value).append('\n'));
        return lines.toString();
    }
}
