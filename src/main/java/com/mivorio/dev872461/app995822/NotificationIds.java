/*
 * Process-wide atomic counter: next() increments before returning, so the first id is 1 and each
 * call, from any thread, gets the next value.
 */
package com.mivorio.dev872461.app995822;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that no earlier call in this process got, for notifications and PendingIntent
 * request codes.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
