/*
 * Stand-in for the host framework's dictionary of data channels, by path.
 */
package org.galvirio.ccs.bus.data;

import java.util.HashMap;
import java.util.Map;

public class DataProviderDictionary {

    private final Map<String, DataProviderInfo> infos = new HashMap<>();

    public void addDataProviderInfo(DataProviderInfo info) {
        infos.put(info.getPath(), info);
    }

    /**
     * @return the channel at that path, or null when there is none
     */
    public DataProviderInfo getDataProviderInfoForPath(String path) {
        return infos.get(path);
    }
}
