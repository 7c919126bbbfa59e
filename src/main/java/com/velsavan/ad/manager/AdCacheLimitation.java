/*
 * Limits ad loads per partner with a sliding window. Each recorded load appends its time to that
 * partner's queue, and every read first drops the times that are WINDOW_MS or more old.
 * isNewCacheAvailable tells whether one more load fits, and recordAdCache counts a load. The
 * methods are synchronized because each queue is a plain ArrayDeque.
 */
package com.velsavan.ad.manager;

import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caps how many loads each partner may start: at most MAX_CACHES_PER_WINDOW in any
 * WINDOW_MS.
 */
public class AdCacheLimitation {
    public static final int MAX_CACHES_PER_WINDOW = 30;
    public static final long WINDOW_MS = 60_000L;
    private static final AdCacheLimitation instance = new AdCacheLimitation();

    private final Map<String, Deque<Long>> cacheTimes = new ConcurrentHashMap<>();

    public static AdCacheLimitation getInstance() {
        return instance;
    }

    private Deque<Long> recentCaches(String partner) {
        Deque<Long> times = cacheTimes.computeIfAbsent(partner, name -> new ArrayDeque<>());
        long windowStart = Calendar.getInstance().getTimeInMillis() - WINDOW_MS;
        // Times are appended in order, so the oldest come first. E.g. a load at 1,000 ms leaves
        // the window at 61,000 ms, when windowStart equals it.
        while (!times.isEmpty() && times.peekFirst() <= windowStart) {
            times.pollFirst();
        }
        return times;
    }

    public synchronized void recordAdCache(String partner) {
        recentCaches(partner).addLast(Calendar.getInstance().getTimeInMillis());
    }

    public synchronized boolean isNewCacheAvailable(String partner) {
        // An unknown partner starts with an empty queue, so it is allowed; 30 loads inside the
        // window block the 31st.
        return recentCaches(partner).size() < MAX_CACHES_PER_WINDOW;
    }

    public synchronized String dump() {
        StringBuilder sb = new StringBuilder("\nAdCacheLimitation, loads in the last minute:");
        for (String partner : cacheTimes.keySet()) {
            sb.append("\n").append(partner).append(" : ").append(recentCaches(partner).size());
        }
        return sb.toString();
    }
}
