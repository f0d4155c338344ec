// Stand-in for the host platform's com.quatator.security.model.ISubject: the user who makes a request, with credentials and account state.
package com.quatator.security.model;

import com.quatator.id.Id;

import java.util.Map;

/**
 * The user who makes a request: principal, credentials (e.g. {@code epassword}, the encrypted password), name and
 * account state.
 */
public interface ISubject {

    Id getId();

    String getLoginId();

    IUserPrincipal getPrincipal();

    Map<Object, Object> getCredentials();

    void setCredentials(Map<Object, Object> credentials);

    IUserInfo getUserInfo();

    void setUserInfo(IUserInfo userInfo);

    boolean getAccountLocked();

    boolean hasAccountExpired();

    boolean hasPasswordExpired();
}
