// Stand-in for the host platform's com.quatator.security.model.impl.UserInfo: a user's name and e-mail address.
package com.quatator.security.model.impl;

import com.quatator.security.model.IUserInfo;

import java.io.Serializable;

/**
 * A user's name parts and e-mail address.
 */
public class UserInfo implements IUserInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private String lastName;

    private String firstName;

    private String middleName;

    private String emailAddress;

    @Override
    public String getFullName() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {firstName, middleName, lastName}) {
            if (part != null && !part.isEmpty()) {
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        return name.toString();
    }

    @Override
    public void setName(String lastName, String firstName, String middleName) {
        this.lastName = lastName;
        this.firstName = firstName;
        this.middleName = middleName;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
