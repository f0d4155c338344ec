// Stand-in for the host platform's com.quatator.secure.front.SecureFrontController: reads entity ids off a request.
package com.quatator.secure.front;

import com.quatator.id.Id;

import javax.servlet.http.HttpServletRequest;

/**
 * The portal's front controller; here only its reading of entity ids from request parameters.
 */
public final class SecureFrontController {

    private SecureFrontController() {
    }

    /** @return the id in the named request parameter, or null when it is missing or not a number */
    public static Id getEntityId(HttpServletRequest request, String parameterName) {
        String value = request.getParameter(parameterName);
        try {
            return value == null ? null : new Id(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
