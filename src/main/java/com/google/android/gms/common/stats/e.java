package com.google.android.gms.common.stats;

import android.os.SystemClock;

public final class e {
    final private android.support.v4.g.g<String, Long> c;
    private final long a;
    private final int b;

    public e() {
        this.a = 60000L;
        this.b = 10;
        this.c = new android.support.v4.g.g<>((byte) 0);
    }

    public e(long thresholdMillis) {
        this.a = thresholdMillis;
        this.b = 1024;
        this.c = new android.support.v4.g.g<>();
    }

    public final Long a(String name) {
        long timestamp = SystemClock.elapsedRealtime();
        long threshold = this.a;
        long previous;
        synchronized (this) {
            // Evicts stale entries, halving the age limit until there is room
            while (this.c.size() >= this.b) {
                for (int index = this.c.size() - 1; index >= 0; index--) {
                    if (timestamp - this.c.c(index) > threshold) {
                        this.c.d(index);
                    }
                }

                threshold /= 2L;
                new StringBuilder("The max capacity ").append(this.b).append(" is not enough. Current durationThreshold is: ").append(threshold);
            }

            return this.c.put(name, timestamp);
        }
    }

    public final boolean b(String name) {
        boolean ret;
        synchronized (this) {
            ret = this.c.remove(name) != null;
        }

        return ret;
    }
}
