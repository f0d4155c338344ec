// Stand-in for the host platform's com.quatator.servlets.shared.InitializerServletContextListener: the web start.
package com.quatator.servlets.shared;

import com.quatator.database.DatabaseAgent;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the application: takes the platform settings from the context parameters, lets the
 * subclass load its own ({@link #postLoadProperties}), then prepares the database.
 */
public abstract class InitializerServletContextListener implements ServletContextListener {

    private static final Logger LOGGER = Logger.getLogger(InitializerServletContextListener.class.getPackage().getName());

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        String root = context.getRealPath("/");
        if (root != null) {
            AppProperties.setContextPath(root.endsWith("/") ? root.substring(0, root.length() - 1) : root);
        }
        Enumeration<String> names = context.getInitParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            AppProperties.getAppProperties().setProperty(name, context.getInitParameter(name));
        }
        try {
            postLoadProperties(event);
            try (Connection connection = DatabaseAgent.getDatabaseInstance().getConnection()) {
                LOGGER.info("Database ready: " + connection.getMetaData().getURL());
            }
        } catch (APException | SQLException e) {
            LOGGER.log(Level.SEVERE, "Start-up failed", e);
            throw new IllegalStateException(e);
        }
    }

    /** Called once the platform settings are in place. */
    public abstract void postLoadProperties(ServletContextEvent event) throws APException;

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
