/*
 * Stand-in for the DAQ device library: a location's Driver statistics registers.
 */
package org.galvirio.ccs.daq.ims;

import java.util.Map;

public class DAQDriverStats extends Registers {

    DAQDriverStats(Map<String, Long> counts) {
        super(counts);
    }
}
