// Stand-in for the host platform's com.quatator.security.profile.ISecurityProfileManager: establishes the security profile of a request.
package com.quatator.security.profile;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.provider.ISecurityProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Establishes the security profile of a request: reads, authenticates and builds it.
 */
public interface ISecurityProfileManager {

    ISecurityProvider getSecurityProvider();

    /** @return a new empty profile */
    ISecurityProfile create() throws SecurityException;

    ISecurityProfile acquire(HttpServletRequest request, HttpServletResponse response) throws SecurityException;

    /** @return the profile kept in the session, or null */
    ISecurityProfile acquire(HttpSession session);

    ISecurityProfile buildProfile(ISubject subject) throws SecurityException;
}
