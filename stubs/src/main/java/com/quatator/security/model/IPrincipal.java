// Stand-in for the host platform's com.quatator.security.model.IPrincipal: a user or a user group.
package com.quatator.security.model;

import com.quatator.id.Id;

/**
 * A user or a user group.
 */
public interface IPrincipal {

    Id getId();
}
