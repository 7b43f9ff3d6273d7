/*
 * Stand-in for the host framework's command annotation: marks a method that can be typed as a
 * command.
 */
package org.galvirio.ccs.command.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {

    enum CommandType {
        ACTION, QUERY
    }

    CommandType type();

    String name();

    int level();

    String description();
}
