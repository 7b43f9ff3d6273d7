/*
 * Stand-in for the host framework's annotation on a field that the runtime fills: TOP with the
 * agent, TREE with the agent's service of the field's type.
 */
package org.galvirio.ccs.commons.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LookupField {

    enum Strategy {
        TOP, TREE
    }

    Strategy strategy();
}
