/*
 * Keeps a start time per name, read from the elapsed-realtime clock, in a map with a size cap. a
 * records a name and returns its previous time or null, and b removes a name and reports whether
 * it was present; both run under the instance lock.
 */
package com.google.android.gms.common.stats;

import android.os.SystemClock;

import androidx.collection.SimpleArrayMap;

public final class e {
    final private SimpleArrayMap<String, Long> startTimes;
    private final long durationThreshold;
    private final int maxCapacity;

    public e() {
        this.durationThreshold = 60000L;
        this.maxCapacity = 10;
        this.startTimes = new SimpleArrayMap<>();
    }

    public e(long thresholdMillis) {
        this.durationThreshold = thresholdMillis;
        this.maxCapacity = 1024;
        this.startTimes = new SimpleArrayMap<>();
    }

    public final Long a(String name) {
        long timestamp = SystemClock.elapsedRealtime();
        long threshold = this.durationThreshold;
        synchronized (this) {
            // Evicts stale entries, halving the age limit until there is room
            while (this.startTimes.size() >= this.maxCapacity) {
                for (int index = this.startTimes.size() - 1; index >= 0; index--) {
                    if (timestamp - this.startTimes.valueAt(index) > threshold) {
                        this.startTimes.removeAt(index);
                    }
                }

                // Only the local copy is halved, so each call starts again from the full limit:
                // with the defaults, a full map of 10 first drops entries older than 60 s, then
                // older than 30 s, then 15 s, and so on.
                threshold /= 2L;
            }

            return this.startTimes.put(name, timestamp);
        }
    }

    public final boolean b(String name) {
        synchronized (this) {
            return this.startTimes.remove(name) != null;
        }
    }
}
