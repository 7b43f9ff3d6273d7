package org.galvirio.ccs.subsystem.daq.alerts;

import org.galvirio.ccs.bus.data.Alert;

/**
 * The alerts that the DAQ subsystem raises.
 */
public enum DaqSubsystemAlerts {

    STATS_DIFF("A checked DAQ statistics sum rose between two reads");

    private final String description;

    DaqSubsystemAlerts(String description) {
        this.description = description;
    }

    /**
     * @param key what the alert is about, such as {@code Sum/Driver/<name>}
     * @return the alert for that key
     */
    public Alert newAlert(String key) {
        // STATS_DIFF.newAlert("Sum/Driver/errors") has the id STATS_DIFF/Sum/Driver/errors, the id
        // the test's alert lines show.
        return new Alert(name() + "/" + key, description);
    }
}
