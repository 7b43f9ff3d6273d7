/*
 * Stand-in for the host framework's alert levels.
 */
package org.galvirio.ccs.bus.states;

public enum AlertState {
    NOMINAL, WARNING
}
