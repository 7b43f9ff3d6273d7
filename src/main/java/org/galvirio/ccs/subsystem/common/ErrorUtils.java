package org.galvirio.ccs.subsystem.common;

import java.util.logging.Logger;

/**
 * Reports errors found in a subsystem's configuration.
 */
public class ErrorUtils {

    /**
     * Logs a severe configuration error and throws it, so that a bad configuration stops the
     * start.
     *
     * @param log the logger of the component
     * @param name the component's name
     * @param parameter the configuration parameter in error
     * @param message what is wrong with it
     */
    public static void reportConfigError(Logger log, String name, String parameter, String message) {
        // A null message throws NullPointerException here, before anything is logged. For name
        // daq, parameter x and message " bad " the text is "daq: configuration parameter x: bad".
        String text = name + ": configuration parameter " + parameter + ": " + message.trim();
        log.severe(text);
        throw new RuntimeException(text);
    }
}
