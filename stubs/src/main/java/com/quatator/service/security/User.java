// Stand-in for the host platform's com.quatator.service.security.User: the credentials a service call carries.
package com.quatator.service.security;

import java.util.HashMap;
import java.util.Map;

/**
 * The user id and password a call to a back-end service carries (both encrypted when SSO is active), and extra
 * variables.
 */
public class User {

    private final String userId;

    private final String password;

    private final boolean ssoActive;

    private final Map<String, Object> variables = new HashMap<String, Object>();

    public User(String userId, String password, boolean ssoActive) {
        this.userId = userId;
        this.password = password;
        this.ssoActive = ssoActive;
    }

    public String getUserId() {
        return userId;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }
}
