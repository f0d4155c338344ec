/*
 * Checks that a start with an intkit_properties setting copies that file's entries into
 * AppProperties, and that a missing file is only logged while the start goes on. Each test
 * attaches an in-memory log handler to the listener's package logger, restarts through
 * TestStart.startWith with the chosen path, then inspects the captured messages and
 * IntegrationKitFeature.isEnabled for TEST_KIT. After every test the handler is detached, the
 * TEST_KIT flag is cleared and the application is restarted with intkit.properties, so later tests
 * see the usual settings.
 */
package com.quatator.intkit.core.servlets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatator.intkit.TestStart;
import com.quatator.intkit.core.IntegrationKitFeature;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * S1: the start listener loads the settings file that the jobs read.
 */
public class IntegrationInitializerServletContextListenerTest {

    /**
     * JUnit creates a new test instance for each test, so every test begins with an empty list.
     */
    private final List<String> messages = new ArrayList<String>();

    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            messages.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Records logged to this logger, or to loggers named below this package, reach the handler
     * attached here.
     */
    private final Logger logger = Logger.getLogger(IntegrationInitializerServletContextListener.class.getPackage().getName());

    @After
    public void restore() {
        logger.removeHandler(handler);
        // Clears the flag the first test sets so it cannot leak into other tests that run later.
        AppProperties.getAppProperties().setProperty("TEST_KIT.enable_integration_kits", null);
        TestStart.startWith(Collections.singletonMap("intkit_properties", "intkit.properties"));
    }

    @Test
    public void startLoadsTheNamedSettingsFile() throws IOException {
        File file = File.createTempFile("intkit", ".properties");
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            // Enables the TEST_KIT integration kit, which the test then reads back through
            // IntegrationKitFeature.
            writer.write("TEST_KIT.enable_integration_kits=true\n");
        }
        logger.addHandler(handler);
        TestStart.startWith(Collections.singletonMap("intkit_properties", file.getAbsolutePath()));
        // The message must match the listener's log text exactly, including the absolute path in
        // quotes.
        assertTrue(messages.contains("Transferred property file contents from: '" + file.getAbsolutePath() + "' over to AppProperties"));
        assertTrue(IntegrationKitFeature.isEnabled("TEST_KIT"));
    }

    @Test
    public void missingSettingsFileIsLoggedAndStartGoesOn() {
        logger.addHandler(handler);
        TestStart.startWith(Collections.singletonMap("intkit_properties", "no-such.properties"));
        // Matched by a substring of the listener's own wording; the flag stays off because nothing
        // was loaded and the After method cleared it earlier.
        assertTrue(messages.stream().anyMatch(m -> m.contains("no-such.properties' was inaccessble to read")));
        assertFalse(IntegrationKitFeature.isEnabled("TEST_KIT"));
    }
}
