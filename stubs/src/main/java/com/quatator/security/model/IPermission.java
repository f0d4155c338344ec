// Stand-in for the host platform's com.quatator.security.model.IPermission: a named right.
package com.quatator.security.model;

import com.quatator.id.Id;

/**
 * A named right, granted through roles.
 */
public interface IPermission {

    Id getId();

    String getName();

    void setDescription(String description);
}
