/*
 * Keeps a process-wide counter that is raised on every call.
 */
package com.cyrevik.ahmed_alajmi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two PendingIntents
 * that differ only in their extras are never taken for the same one.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    public static int next() {
        // AtomicInteger keeps the codes distinct across threads. The first call returns 1; past
        // Integer.MAX_VALUE the count wraps to negative values.
        return lastCode.incrementAndGet();
    }
}
