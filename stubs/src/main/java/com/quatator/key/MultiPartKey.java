// Stand-in for the host platform's com.quatator.key.MultiPartKey: a key made of delimited parts.
package com.quatator.key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A key made of parts, written joined by a delimiter.
 */
public class MultiPartKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String delimiter;

    private final List<String> parts = new ArrayList<String>();

    public MultiPartKey(String delimiter) {
        this.delimiter = delimiter;
    }

    public void addPart(String part) {
        parts.add(part);
    }

    public String getPart(int index) {
        return parts.get(index);
    }

    public int getPartCount() {
        return parts.size();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MultiPartKey && parts.equals(((MultiPartKey) other).parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return String.join(delimiter, parts);
    }
}
