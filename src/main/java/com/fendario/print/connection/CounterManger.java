package com.fendario.print.connection;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one {@link Counter} per key, so connections to the same printer share one object.
 * Callers synchronize on the manager.
 */
class CounterManger<V extends Closeable> {
    private final Map<String, Counter<V>> counters = new HashMap<>();

    /**
     * Returns the counter of the key, creating an empty one when there is none.
     */
    Counter<V> getAndCreate(String key) {
        Counter<V> counter = counters.get(key);
        if (counter == null) {
            counter = new Counter<>();
            counters.put(key, counter);
        }
        return counter;
    }

    /**
     * Counts one more holder of the key's object.
     */
    int add(String key) {
        return getAndCreate(key).addCount();
    }

    /**
     * Releases one holder of the key's object, which is closed when none is left. The counter
     * stays, so a connect still holding it can install a new object.
     */
    int minus(String key) {
        Counter<V> counter = counters.get(key);
        return counter == null ? 0 : counter.minusCount();
    }

    /**
     * Releases one holder of the key's object only while the counter still holds object: an
     * object that a later connect replaced was released by that connect already.
     */
    int minus(String key, V object) {
        Counter<V> counter = counters.get(key);
        return counter == null || counter.getObject() != object ? 0 : counter.minusCount();
    }
}
