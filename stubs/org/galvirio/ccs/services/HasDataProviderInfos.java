/*
 * Stand-in for the host framework's interface of a component that lists its own data channels.
 */
package org.galvirio.ccs.services;

import java.util.List;

import org.galvirio.ccs.bus.data.DataProviderInfo;

public interface HasDataProviderInfos {

    List<DataProviderInfo> getDataProviderInfos();
}
