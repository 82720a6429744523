/*
 * Hands out increasing handles from 1, builds a proxy through its private long constructor by
 * reflection, and keeps each handle's state until release.
 */
package standin;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library's object handles: each native factory's shadow makes the
 * generated CppProxy through its private (long) constructor with a new non-zero handle, and keeps
 * the stand-in's state for that object under the handle.
 */
public final class Natives {
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Object> STATES = new ConcurrentHashMap<>();

    private Natives() {
    }

    public static <T> T proxy(String proxyClassName, Object state) {
        long handle = NEXT.getAndIncrement();
        STATES.put(handle, state);
        try {
            Constructor<?> constructor = Class.forName(proxyClassName).getDeclaredConstructor(long.class);
            constructor.setAccessible(true);
            @SuppressWarnings("unchecked")
            T proxy = (T) constructor.newInstance(handle);
            return proxy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + proxyClassName, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T state(long handle) {
        return (T) STATES.get(handle);
    }

    public static void release(long handle) {
        STATES.remove(handle);
    }
}
