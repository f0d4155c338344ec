// Stand-in for the host platform's com.quatator.utils.NameValuePair: an immutable pair.
package com.quatator.utils;

/**
 * A name with its value.
 */
public class NameValuePair<N, V> {

    private final N name;
    private final V value;

    /**
     * @param name the name
     * @param value the value
     */
    public NameValuePair(N name, V value) {
        this.name = name;
        this.value = value;
    }

    /** @return the name */
    public N getName() {
        return name;
    }

    /** @return the value */
    public V getValue() {
        return value;
    }
}
