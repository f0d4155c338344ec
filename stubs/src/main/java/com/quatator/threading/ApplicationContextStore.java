// Stand-in for the host platform's com.quatator.threading.ApplicationContextStore: an application-wide value kept under a name.
package com.quatator.threading;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One value of application scope, kept under the store's name.
 */
public class ApplicationContextStore<T> {

    private static final Map<String, Object> ITEMS = new ConcurrentHashMap<String, Object>();

    private final String name;

    protected ApplicationContextStore(String name) {
        this.name = name;
    }

    /** @return the value kept under this store's name, or null */
    @SuppressWarnings("unchecked")
    public T getItem() {
        return (T) ITEMS.get(name);
    }

    public void setItem(T item) {
        if (item == null) {
            ITEMS.remove(name);
        } else {
            ITEMS.put(name, item);
        }
    }
}
