// Stand-in for the host platform's com.quatator.id.Id: an identifier holding either a number or a text.
package com.quatator.id;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An identifier. A text id stays text-based even when the text is numeric; equality is by the id's text.
 */
public class Id implements Serializable, Comparable<Id> {

    private static final long serialVersionUID = 1L;

    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis());

    private final String text;
    private final boolean stringBased;

    /** A fresh id, unique within this run. */
    public Id() {
        this(NEXT.incrementAndGet());
    }

    /** @param value a numeric id */
    public Id(int value) {
        this((long) value);
    }

    /** @param value a numeric id */
    public Id(long value) {
        this.text = Long.toString(value);
        this.stringBased = false;
    }

    /** @param value a text id */
    public Id(String value) {
        this.text = value;
        this.stringBased = true;
    }

    /** @return true if the id was made from a text */
    public boolean isStringBased() {
        return stringBased;
    }

    /** @return the numeric value (a text id must hold a number) */
    public int intValue() {
        return (int) longValue();
    }

    /** @return the numeric value (a text id must hold a number) */
    public long longValue() {
        return Long.parseLong(text.trim());
    }

    /** @return the id's text */
    public String asString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && String.valueOf(text).equals(String.valueOf(((Id) o).text));
    }

    @Override
    public int hashCode() {
        return String.valueOf(text).hashCode();
    }

    /** Numbers compare numerically, anything else by text. */
    @Override
    public int compareTo(Id other) {
        try {
            return Long.compare(longValue(), other.longValue());
        } catch (RuntimeException notNumeric) {
            return String.valueOf(text).compareTo(String.valueOf(other.text));
        }
    }
}
