/*
 * Stand-in for the host framework's handler that a registered alert carries, through which an
 * operator clears it.
 */
package org.galvirio.ccs.services.alert;

public interface ClearAlertHandler {
}
