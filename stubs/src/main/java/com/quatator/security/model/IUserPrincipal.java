// Stand-in for the host platform's com.quatator.security.model.IUserPrincipal: a user.
package com.quatator.security.model;

import com.quatator.id.Id;

/**
 * A user: an internal id and the login id.
 */
public interface IUserPrincipal extends IPrincipal {

    void setId(Id id);

    String getLoginId();
}
