/*
 * Shared atomic counter starting at 1. Concurrent callers each get a distinct value until it wraps
 * past Integer.MAX_VALUE.
 */
package com.mivorio.dev614087.app1011310;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one each call, so PendingIntents that differ only in their
 * extras are kept apart.
 */
public class IdGenerator {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int nextId() {
        return nextId.getAndIncrement();
    }
}
