/*
 * Stand-in for the host framework's check of a component's configuration parameters, all at once,
 * before any is set.
 */
package org.galvirio.ccs.config;

import java.util.Map;

public interface ConfigurationBulkChangeHandler {

    /**
     * @param params every configuration parameter's value, by field name; throws to refuse them
     */
    void validateBulkChange(Map<String, Object> params);
}
