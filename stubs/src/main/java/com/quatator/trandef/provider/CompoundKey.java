// Stand-in for the host platform's com.quatator.trandef.provider.CompoundKey: names a page or a field (transaction.page.section.field).
package com.quatator.trandef.provider;

import java.util.Arrays;
import java.util.List;

/** Dotted key of up to four parts: transaction id, page id, page element id, field element id. */
public class CompoundKey {

    private final List<String> parts;

    public CompoundKey(String... parts) {
        this.parts = Arrays.asList(parts);
    }

    private String part(int index) {
        return index < parts.size() ? parts.get(index) : null;
    }

    public String getTransactionId() {
        return part(0);
    }

    public String getPageId() {
        return part(1);
    }

    public String getPageElementId() {
        return part(2);
    }

    public String getFieldElementId() {
        return part(3);
    }

    public int getPartCount() {
        return parts.size();
    }

    public int numSubKeys() {
        return parts.size();
    }

    public String asString() {
        return String.join(".", parts);
    }

    @Override
    public String toString() {
        return asString();
    }
}
