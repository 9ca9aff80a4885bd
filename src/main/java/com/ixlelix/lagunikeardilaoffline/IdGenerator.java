package com.ixlelix.lagunikeardilaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, for request codes and notifications.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
