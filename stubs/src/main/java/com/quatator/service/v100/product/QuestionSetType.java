// Stand-in for the host platform's com.quatator.service.v100.product.QuestionSetType: the kinds of question set (named like the pages).
package com.quatator.service.v100.product;

/** A question set kind; apart from Location the names are page ids. */
public enum QuestionSetType {
    Location, Underwriting, Eligibility;

    /** True when the name is a constant's name. */
    public static boolean oneOf(String name) {
        for (QuestionSetType type : values()) {
            if (type.name().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
