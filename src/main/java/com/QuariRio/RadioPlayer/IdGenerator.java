package com.QuariRio.RadioPlayer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call. The first is taken from the
 * clock, so codes of an earlier run of the app are not handed out again.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
