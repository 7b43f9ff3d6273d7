/*
 * Stand-in for the host framework's data channel registry.
 */
package org.galvirio.ccs.services;

import java.util.Map;

import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;

public class DataProviderDictionaryService {

    private final DataProviderDictionary dictionary = new DataProviderDictionary();

    /**
     * Registers a channel at that path for data of that class.
     */
    public void registerClass(Class<?> dataClass, String path) {
        dictionary.addDataProviderInfo(new DataProviderInfo(path, DataProviderInfo.Type.TRENDING, dataClass.getSimpleName(), Map.of()));
    }

    public DataProviderDictionary getDataProviderDictionary() {
        return dictionary;
    }
}
