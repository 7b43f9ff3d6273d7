/*
 * Stand-in for the host framework's alert service: keeps each registered alert's state and prints
 * each raise on standard output.
 */
package org.galvirio.ccs.services.alert;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

public class AlertService {

    public enum RaiseAlertStrategy {
        /**
         * Raises only when the state differs from the last one.
         */
        ON_SEVERITY_CHANGE
    }

    private final Map<String, AlertState> states = new HashMap<>();

    public void registerAlert(Alert alert, ClearAlertHandler handler) {
        states.putIfAbsent(alert.getId(), AlertState.NOMINAL);
    }

    public void raiseAlert(Alert alert, AlertState state, String cause) {
        raiseAlert(alert, state, cause, null);
    }

    /**
     * @throws IllegalArgumentException when the alert was never registered
     */
    public void raiseAlert(Alert alert, AlertState state, String cause, RaiseAlertStrategy strategy) {
        AlertState last = states.get(alert.getId());
        if (last == null) {
            throw new IllegalArgumentException("alert " + alert.getId() + " is not registered");
        }
        if (strategy != RaiseAlertStrategy.ON_SEVERITY_CHANGE || last != state) {
            states.put(alert.getId(), state);
            System.out.println("alert " + alert.getId() + " " + state + " " + cause);
        }
    }
}
