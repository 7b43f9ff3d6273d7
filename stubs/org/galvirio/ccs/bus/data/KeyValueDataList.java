/*
 * Stand-in for the host framework's list of status bus data, filled key by key.
 */
package org.galvirio.ccs.bus.data;

public class KeyValueDataList extends KeyValueData {

    public void addData(String key, Object value) {
        values.put(key, value);
    }
}
