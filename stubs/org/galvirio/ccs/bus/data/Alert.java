/*
 * Stand-in for the host framework's alert: an id and a description.
 */
package org.galvirio.ccs.bus.data;

public class Alert {

    private final String id;
    private final String description;

    public Alert(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }
}
