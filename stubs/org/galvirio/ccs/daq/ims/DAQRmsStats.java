/*
 * Stand-in for the DAQ device library: a location's Rms statistics registers.
 */
package org.galvirio.ccs.daq.ims;

import java.util.Map;

public class DAQRmsStats extends Registers {

    DAQRmsStats(Map<String, Long> counts) {
        super(counts);
    }
}
