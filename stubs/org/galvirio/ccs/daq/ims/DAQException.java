/*
 * Stand-in for the DAQ device library: a failure to reach or read the DAQ.
 */
package org.galvirio.ccs.daq.ims;

public class DAQException extends Exception {

    public DAQException(String message) {
        super(message);
    }
}
