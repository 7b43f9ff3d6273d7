/*
 * Stand-in for the DAQ device library: a location's Firmware statistics registers.
 */
package org.galvirio.ccs.daq.ims;

import java.util.Map;

public class DAQFirmwareStats extends Registers {

    DAQFirmwareStats(Map<String, Long> counts) {
        super(counts);
    }
}
