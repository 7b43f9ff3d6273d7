/*
 * Stand-in for the DAQ device library: a partition's configuration, its platform, its sources and
 * its guider.
 */
package org.galvirio.ccs.daq.ims;

import java.util.Properties;

import org.galvirio.ccs.utilities.location.Location;
import org.galvirio.ccs.utilities.location.LocationSet;

public class Store extends Partition {

    public Store(String partition) throws DAQException {
        super(partition);
    }

    public String getClientPlatform() throws DAQException {
        return read().getProperty("platform");
    }

    public LocationSet getConfiguredSources() throws DAQException {
        return locations(read(), "sources");
    }

    /**
     * @return the guider, or null when the partition has none
     */
    public Guider getGuider() throws DAQException {
        Properties properties = read();
        return properties.containsKey("guider") ? new Guider(locations(properties, "guider")) : null;
    }

    private static LocationSet locations(Properties properties, String key) {
        LocationSet set = new LocationSet();
        for (String name : properties.getProperty(key, "").trim().split("\\s+")) {
            if (!name.isEmpty()) {
                set.add(Location.of(name));
            }
        }
        return set;
    }
}
