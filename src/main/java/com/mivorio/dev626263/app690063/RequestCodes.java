/*
 * Hands out distinct ints from one atomic counter shared by all threads of the process.
 */
package com.mivorio.dev626263.app690063;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents and notifications, a new one on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int nextRequestCode() {
        // The first call returns 1001, and the count restarts with the process.
        return last.incrementAndGet();
    }
}
