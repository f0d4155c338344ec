// Stand-in for the host platform's com.quatator.servlets.shared.InitializerServlet: the older, servlet-based start.
package com.quatator.servlets.shared;

import com.quatator.utils.AppProperties;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Starts the application from a servlet loaded at start-up: takes the platform settings from the
 * servlet's parameters, then calls {@link #postLoadProperties}.
 */
public abstract class InitializerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        String root = config.getServletContext().getRealPath("/");
        if (root != null) {
            AppProperties.setContextPath(root.endsWith("/") ? root.substring(0, root.length() - 1) : root);
        }
        Enumeration<String> names = config.getInitParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            AppProperties.getAppProperties().setProperty(name, config.getInitParameter(name));
        }
        postLoadProperties(config);
    }

    /** The platform's own work after its settings are loaded. */
    protected void postInit(ServletConfig config) throws ServletException {
    }

    protected abstract void postLoadProperties(ServletConfig config) throws ServletException;
}
