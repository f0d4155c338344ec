package com.quatator.intkit;

import com.quatator.intkit.core.servlets.IntegrationInitializerServletContextListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Starts the application as the web container does: the start listener on src/main/webapp.
 */
public final class TestStart {

    private static boolean started;

    private TestStart() {
    }

    /** Runs the start listener once per test JVM, with the context parameters of web.xml. */
    public static synchronized void start() {
        // The flag is set only after the listener returns. A start that throws leaves it false,
        // and the next call tries again.
        if (!started) {
            startWith(Collections.singletonMap("intkit_properties", "intkit.properties"));
            started = true;
        }
    }

    /** Runs the start listener with the given context parameters. */
    public static void startWith(Map<String, String> parameters) {
        // This is not guarded by the flag, so each call runs the listener again.
        new IntegrationInitializerServletContextListener().contextInitialized(new ServletContextEvent(context(parameters)));
    }

    private static ServletContext context(Map<String, String> parameters) {
        // The path resolves against the working directory, so the tests must run from the project
        // root.
        String root = new File("src/main/webapp").getAbsolutePath();
        return (ServletContext) Proxy.newProxyInstance(TestStart.class.getClassLoader(), new Class<?>[] {ServletContext.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getRealPath":
                        // Paths given here start with "/", so "/WEB-INF/a.xml" gives root +
                        // "/WEB-INF/a.xml".
                        return root + args[0];
                    case "getInitParameterNames":
                        return Collections.enumeration(parameters.keySet());
                    case "getInitParameter":
                        return parameters.get(args[0]);
                    default:
                        // Any other method answers null. A method with a primitive return type
                        // then throws NullPointerException from the proxy.
                        return null;
                }
            });
    }
}
