// Stand-in for the host platform's com.quatator.domXML.RandomGUID: random unique identifiers.
package com.quatator.domXML;

import java.util.UUID;

/**
 * Random unique identifiers.
 */
public final class RandomGUID {

    private RandomGUID() {
    }

    /** @return a new random GUID text (32 upper-case hex digits) */
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
