// Stand-in for the host platform's com.quatator.security.model.IUserInfo: a user's name.
package com.quatator.security.model;

/**
 * A user's name.
 */
public interface IUserInfo {

    String getFullName();

    void setName(String lastName, String firstName, String middleName);
}
