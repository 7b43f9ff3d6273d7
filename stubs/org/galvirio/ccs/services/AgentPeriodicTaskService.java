/*
 * Stand-in for the host framework's periodic task service: keeps the agent's tasks and starts them
 * at their period, the configured one where there is one.
 */
package org.galvirio.ccs.services;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.framework.AgentPeriodicTask;

public class AgentPeriodicTaskService {

    private final Map<String, AgentPeriodicTask> tasks = new LinkedHashMap<>();
    private final Map<String, Duration> configuredPeriods = new HashMap<>();

    public void scheduleAgentPeriodicTask(AgentPeriodicTask task) {
        tasks.put(task.getName(), task);
    }

    public Duration getPeriodicTaskPeriod(String taskName) {
        return configuredPeriods.getOrDefault(taskName, tasks.get(taskName).getPeriod());
    }

    public void setPeriodicTaskPeriod(String taskName, Duration period) {
        configuredPeriods.put(taskName, period);
    }

    public void startTasks(ScheduledExecutorService scheduler) {
        for (AgentPeriodicTask task : tasks.values()) {
            scheduler.scheduleAtFixedRate(task, 0, getPeriodicTaskPeriod(task.getName()).toMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
