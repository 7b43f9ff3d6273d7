/*
 * Stand-in for the DAQ device library: one group of a location's statistics registers, name to
 * count in name order.
 */
package org.galvirio.ccs.daq.ims;

import java.util.Map;

abstract class Registers {

    private final Map<String, Long> counts;

    Registers(Map<String, Long> counts) {
        this.counts = counts;
    }

    public Map<String, Long> getMap() {
        return counts;
    }

    /**
     * @throws IllegalArgumentException for a name the group lacks
     */
    public Long getStatistic(String name) {
        Long count = counts.get(name);
        if (count == null) {
            throw new IllegalArgumentException("no statistic " + name);
        }
        return count;
    }

    @Override
    public String toString() {
        return counts.toString();
    }
}
