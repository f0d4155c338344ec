// Stand-in for the host platform's com.quatator.security.model.IRoles: the roles of a profile.
package com.quatator.security.model;

/**
 * The roles of a profile.
 */
public interface IRoles {

    boolean add(IRole role);

    IRole[] getRoles();
}
