package com.velsavan.ad.manager;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tasks that the ad timer runs in the background, each at its own interval.
 */
public class AdBackgroundWorker {
    private static final AdBackgroundWorker instance = new AdBackgroundWorker();

    private static class ScheduledTask {
        final Runnable task;
        final long intervalMs;
        long lastRunTime = 0;

        ScheduledTask(Runnable task, long intervalMs) {
            this.task = task;
            this.intervalMs = intervalMs;
        }
    }

    private final Map<String, ScheduledTask> tasks = new ConcurrentHashMap<>();

    public static AdBackgroundWorker getInstance() {
        return instance;
    }

    /**
     * The task runs on the next timer tick after its interval has passed since its last run.
     */
    public void schedule(String name, long intervalMs, Runnable task) {
        tasks.put(name, new ScheduledTask(task, intervalMs));
    }

    public void runScheduledTasks() {
        long now = Calendar.getInstance().getTimeInMillis();
        for (ScheduledTask scheduled : tasks.values()) {
            if (now - scheduled.lastRunTime >= scheduled.intervalMs) {
                scheduled.lastRunTime = now;
                scheduled.task.run();
            }
        }
    }
}
