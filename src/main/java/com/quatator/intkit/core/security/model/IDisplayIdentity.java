/*
 * Contract for objects that expose an identifier and a human-readable display name.
 */
package com.quatator.intkit.core.security.model;

import com.quatator.id.Id;

public interface IDisplayIdentity {

    public Id getId();

    public String getDisplayName();

}
