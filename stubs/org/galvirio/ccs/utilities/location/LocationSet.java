/*
 * Replacement for the camera's location utilities: a sorted, mutable set of locations.
 */
package org.galvirio.ccs.utilities.location;

import java.util.TreeSet;

public class LocationSet extends TreeSet<Location> {

    /**
     * Every location of the full camera: the bays R00-R44, whose corners R00, R04, R40 and R44
     * hold the boards RebG and RebW, and the others Reb0, Reb1 and Reb2.
     */
    public static LocationSet all() {
        LocationSet set = new LocationSet();
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 5; column++) {
                boolean corner = row % 4 == 0 && column % 4 == 0;
                for (char board : (corner ? "GW" : "012").toCharArray()) {
                    set.add(Location.of("R" + row + column + "/Reb" + board));
                }
            }
        }
        return set;
    }

    /**
     * The one camera known here is the full camera.
     */
    public static LocationSet forCamera(Camera camera) {
        return all();
    }
}
