// Stand-in for the host platform's com.quatator.threading.ThreadLocalStorage: a per-thread value.
package com.quatator.threading;

/**
 * A value kept per thread.
 */
public class ThreadLocalStorage<T> extends ThreadLocal<T> {

    /** Forgets this thread's value. */
    public void clear() {
        remove();
    }
}
