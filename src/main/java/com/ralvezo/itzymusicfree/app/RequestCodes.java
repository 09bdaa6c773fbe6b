package com.ralvezo.itzymusicfree.app;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each time, so that one PendingIntent
 * does not replace another.
 */
final class RequestCodes {
    /**
     * Atomic, so calls from several threads never get the same code; the first code handed out is
     * 1001.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    /** Returns a request code higher than any returned before. */
    static int next() {
        return lastCode.incrementAndGet();
    }
}
