/*
 * Stand-in for the DAQ device library: a partition's guider and its locations.
 */
package org.galvirio.ccs.daq.ims;

import org.galvirio.ccs.utilities.location.LocationSet;

public class Guider {

    private final LocationSet locations;

    Guider(LocationSet locations) {
        this.locations = locations;
    }

    public LocationSet getConfiguredLocations() {
        return locations;
    }
}
