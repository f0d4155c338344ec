// Stand-in for the host platform's portal pages: the login and password change pages, and a page showing the logged-in user's profile.
package com.quatator.servlets.shared;

import com.quatator.constants.PageConstantsProvider;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plain text pages: the login and password change pages (which open a session, as JSP pages do) name themselves and
 * the return-to URL the security filter set; any other page (behind the security filter) shows the request's security profile.
 */
public class PortalPageServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        String page = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        Object forwardedFrom = request.getAttribute("javax.servlet.forward.request_uri");
        if (forwardedFrom != null) {
            request.getSession(true);
            out.println("page: " + page + " (forwarded from " + forwardedFrom + ")");
            out.println("return-to: " + request.getAttribute(PageConstantsProvider.getReturnToPageAttributeName()));
            return;
        }
        ISecurityProfile profile = (ISecurityProfile) request.getAttribute(SecurityProfileManager.PROFILE_ATTRIBUTE);
        out.println("page: " + page);
        if (profile == null) {
            out.println("no security profile");
            return;
        }
        out.println("user: " + profile.getSubject().getLoginId() + " (id " + profile.getSubject().getId() + ", "
                + profile.getSubject().getUserInfo().getFullName() + ")");
        out.println("primary user group: " + profile.getUserGroups().getPrimaryUserGroup(profile.getSubject().getPrincipal()));
        out.println("user groups: " + profile.getUserGroups().getUserGroupIds(profile.getSubject().getPrincipal()));
        for (IRole role : profile.getRoles().getRoles()) {
            StringBuilder permissions = new StringBuilder();
            for (IPermission permission : role.getPermissions()) {
                permissions.append(permissions.length() == 0 ? "" : ", ").append(permission.getName());
            }
            out.println("role: " + role.getName() + " permissions: " + permissions);
        }
    }
}
