// Stand-in for the host platform's com.quatator.key.MultiPartKey: a key made of parts.
package com.quatator.key;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A key made of parts.
 */
public class MultiPartKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> parts = new ArrayList<String>();

    /** @param delimiter how the key's parts are joined when written (not needed here) */
    public MultiPartKey(String delimiter) {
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
}
