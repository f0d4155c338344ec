// Stand-in for the host platform's com.quatator.audit.AuditLink: what an audit record points at (an id of a kind).
package com.quatator.audit;

import com.quatator.id.Id;

/**
 * A link from an audit record to an entity: its id, the kind of id and where it came from.
 */
public class AuditLink {

    private final String id;

    private final String type;

    private final String source;

    private AuditLink(String id, String type, String source) {
        this.id = id;
        this.type = type;
        this.source = source;
    }

    public static AuditLink create(Id id, String type, String source) {
        return new AuditLink(String.valueOf(id), type, source);
    }

    /** @return the link naming the system itself as the actor */
    public static AuditLink createSystemLink() {
        return new AuditLink("system", "system", null);
    }

    @Override
    public String toString() {
        return type + "=" + id + (source == null ? "" : " (" + source + ")");
    }
}
