/*
 * Moves packages from callers' threads to one named worker thread. addPackage appends and arms a
 * single timed sendBatch, and the scheduled flag keeps at most one send pending. pending and both
 * flags are guarded by the queue's lock. initWithQueue must run before addPackage, since it
 * creates the executor.
 */
package com.velsavan.tracking.serializable;

import com.velsavan.core.LogTool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Collects packages and hands them to its sender in batches, on a thread of its own. A batch the
 * sender accepts leaves the queue; a refused one stays and is tried again later, each time after a
 * longer wait.
 */
public class TKBatchSendQueue {
    private static final String TAG = "tortanix";
    private static final int BATCH_SIZE = 20;
    private static final long BATCH_DELAY_MS = 1000;
    private static final long MAX_RETRY_DELAY_MS = 60_000;

    private final List<TKPackage> pending = new ArrayList<>();
    private String queueName;
    private TKPackageSender sender;
    private ScheduledExecutorService executor;
    private boolean scheduled = false;
    private long retryDelayMs = BATCH_DELAY_MS;

    public void initWithQueue(String queueName, TKPackageSender sender) {
        this.queueName = queueName;
        this.sender = sender;
        executor = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "tk-queue-" + queueName));
    }

    public String getQueueName() {
        return queueName;
    }

    public synchronized void addPackage(TKPackage zenPackage) {
        pending.add(zenPackage);
        schedule(BATCH_DELAY_MS);
    }

    /**
     * If a send is already scheduled, the new package joins it and that send keeps its original
     * delay.
     */
    private synchronized void schedule(long delayMs) {
        if (!scheduled) {
            scheduled = true;
            executor.schedule(this::sendBatch, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private void sendBatch() {
        List<TKPackage> batch;
        synchronized (this) {
            scheduled = false;
            // Copies up to 20 packages so the send runs outside the lock while callers keep
            // appending.
            batch = new ArrayList<>(pending.subList(0, Math.min(BATCH_SIZE, pending.size())));
        }
        if (batch.isEmpty()) {
            return;
        }
        boolean sent = sender.sendPackages(batch);
        synchronized (this) {
            if (sent) {
                // The sent packages are still at the front, because callers only append and only
                // this single worker thread removes.
                pending.subList(0, batch.size()).clear();
                retryDelayMs = BATCH_DELAY_MS;
                if (!pending.isEmpty()) {
                    // More packages are waiting, so the next batch goes at once instead of after
                    // 1000 ms.
                    schedule(0);
                }
            } else {
                // Each failure doubles the wait: 2000, 4000, 8000 ms and so on, capped at 60000
                // ms. A success resets it.
                retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);
                LogTool.w(TAG, "[%s] %d packages not sent, retry in %d ms.", queueName, batch.size(), retryDelayMs);
                schedule(retryDelayMs);
            }
        }
    }
}
