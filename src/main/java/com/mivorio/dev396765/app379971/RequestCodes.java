package com.mivorio.dev396765.app379971;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents made for different requests do not replace
 * each other.
 */
public final class RequestCodes {

    /**
     * Starts at 1000, so the first code is 1001; atomic so concurrent callers never share one.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
