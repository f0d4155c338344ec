// Stand-in for the host platform's com.quatator.connect.security.UserCredentials: user id and password sent with a request.
package com.quatator.connect.security;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.factory.SecurityModelFactory;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A user id and password sent with a request (e.g. in a login token).
 */
public class UserCredentials {

    private String userId;

    private String password;

    public UserCredentials() {
    }

    /**
     * @param encoding how the password is written: {@code base64}, or {@code NONE} for plain text
     */
    public UserCredentials(String userId, String password, String encoding, Object options) throws AuthenticationException {
        this.userId = userId;
        setPassword(password, encoding, options);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * @param encoding {@code base64} for a Base64-written password, else plain text
     * @throws AuthenticationException if the password is not valid Base64
     */
    public void setPassword(String value, String encoding, Object options) throws AuthenticationException {
        if (value != null && "base64".equalsIgnoreCase(encoding)) {
            try {
                this.password = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                throw new AuthenticationException(e);
            }
        } else {
            this.password = value;
        }
    }

    /** When the token was made; the stand-in does not check a token's age. */
    public void setCreationTime(long creationTime) {
    }

    public boolean isEmpty() {
        return userId == null || userId.trim().isEmpty();
    }

    /**
     * @return a subject not yet authenticated
     * @throws AuthenticationException without a user id
     */
    public ISubject createSubject() throws AuthenticationException {
        if (isEmpty()) {
            throw new AuthenticationException("The credentials carry no user id");
        }
        try {
            return SecurityModelFactory.get().createSubject(userId, password);
        } catch (SecurityException e) {
            throw new AuthenticationException(e);
        }
    }

    /**
     * @return the profile of these credentials, authenticated by the application's profile manager
     */
    public ISecurityProfile buildProfile(HttpServletRequest request, HttpServletResponse response) throws SecurityException {
        try {
            return ((SecurityProfileManager) SecurityProfileManager.get()).login(createSubject(), request);
        } catch (AuthenticationException e) {
            throw new SecurityException(e);
        }
    }
}
