/*
 * Stand-in for the host framework's lifecycle of a component: build, then init.
 */
package org.galvirio.ccs.framework;

public interface HasLifecycle {

    void build();

    void init();
}
