// Stand-in for the host platform's com.quatator.servlets.base.APBaseServlet: base of the portal servlets (error page, forwards).
package com.quatator.servlets.base;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.quatator.webshared.InvalidSessionException;

/**
 * Base servlet of the portal. The error page here is a short HTML page naming the error: status 401 for a
 * missing session, 403 for a platform security exception, 500 otherwise.
 */
public class APBaseServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The portal's login page. */
    protected static final String LOGIN_URL = "/login.jsp";

    protected void displayApplicationErrorPage(HttpServletRequest request, HttpServletResponse response, Throwable error, String url)
            throws ServletException, IOException {
        displayApplicationErrorPage(getServletContext(), request, response, error, url);
    }

    public static void displayApplicationErrorPage(ServletContext context, HttpServletRequest request, HttpServletResponse response,
            Throwable error, String url) throws ServletException, IOException {
        int status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        if (error instanceof InvalidSessionException) {
            status = HttpServletResponse.SC_UNAUTHORIZED;
        } else if (error instanceof com.quatator.security.exception.SecurityException) {
            status = HttpServletResponse.SC_FORBIDDEN;
        }
        setHTTPResponseFields(response);
        response.setStatus(status);
        response.setContentType("text/html;charset=UTF-8");
        StringBuilder page = new StringBuilder("<html><body><h1>Application error</h1><p>");
        page.append(escape(String.valueOf(error.getMessage()))).append("</p>");
        if (url != null) {
            page.append("<p><a href=\"").append(escape(request.getContextPath() + url)).append("\">Continue</a></p>");
        }
        response.getWriter().println(page.append("</body></html>"));
    }

    /** Forwards the request to a page of the application. */
    public static void forwardNextPage(ServletContext context, HttpServletRequest request, HttpServletResponse response, String page)
            throws ServletException, IOException {
        context.getRequestDispatcher(page).forward(request, response);
    }

    /** Sets the header fields of a dynamic response (no caching). */
    public static void setHTTPResponseFields(HttpServletResponse response) {
        response.setHeader("Cache-Control", "no-cache, no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
