/*
 * Stand-in for the host framework's periodic task: a named Runnable and its period.
 */
package org.galvirio.ccs.framework;

import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentPeriodicTask implements Runnable {

    private static final Logger LOG = Logger.getLogger(AgentPeriodicTask.class.getName());

    private final String name;
    private final Runnable task;
    private Duration period;

    public AgentPeriodicTask(String name, Runnable task) {
        this.name = name;
        this.task = task;
    }

    public AgentPeriodicTask withPeriod(Duration period) {
        this.period = period;
        return this;
    }

    public String getName() {
        return name;
    }

    public Duration getPeriod() {
        return period;
    }

    /**
     * Runs the task once. An exception is logged and the next run still comes.
     */
    @Override
    public void run() {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "periodic task " + name + " failed", e);
        }
    }
}
