/*
 * Stand-in for the host framework's annotation on a field that the configuration sets.
 */
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigurationParameter {

    /**
     * A final parameter is set at the start and can't be changed while running.
     */
    boolean isFinal() default false;

    String category();

    int maxLength() default 0;

    String units();

    String description();
}
