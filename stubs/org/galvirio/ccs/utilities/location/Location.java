/*
 * Replacement for the camera's location utilities: a readout board location, R<nn>/Reb<m>, each n
 * a raft bay digit 0-4 and m a board 0, 1, 2, G or W.
 */
package org.galvirio.ccs.utilities.location;

public record Location(String name) implements Comparable<Location> {

    public Location {
        if (name == null || !name.matches("R[0-4][0-4]/Reb[012GW]")) {
            throw new IllegalArgumentException("not a location R<nn>/Reb<m>: " + name);
        }
    }

    public static Location of(String name) {
        return new Location(name);
    }

    @Override
    public int compareTo(Location other) {
        return name.compareTo(other.name);
    }

    @Override
    public String toString() {
        return name;
    }
}
