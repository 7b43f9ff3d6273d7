/*
 * Stand-in for the DAQ device library: a location's Rds statistics registers.
 */
package org.galvirio.ccs.daq.ims;

import java.util.Map;

public class DAQRdsStats extends Registers {

    DAQRdsStats(Map<String, Long> counts) {
        super(counts);
    }
}
