package com.quatator.intkit.core.servlets;

import com.quatator.logging.LoggingManager;
import com.quatator.service.ServiceException;
import com.quatator.service.config.ConfigurationManager;
import com.quatator.service.config.EnvironmentResourceProvider;
import com.quatator.servlets.shared.InitializerServlet;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * Initializes the Integration Kit by loading its properties file into AppProperties
 * and initializing the Configuration Manager.
 * The default name of the properties file is "intkit.properties"; if this is
 * undesirable the AppProperty "intkit_properties" can be set to another file name or path.
 * The AppProperty setting 'custom_xslt' is passed to the Configuration Manager
 * as an additional path to search.
 */
public class IntegrationKitInitializerServlet extends InitializerServlet {

    private static final long serialVersionUID = -5057668581299988770L;

    protected void postLoadProperties(ServletConfig config) throws ServletException {
        try {
            // The superclass post-initialization runs first, before the integration kit properties
            // are loaded.
            super.postInit(config);
            final Logger logger = LoggingManager.getLogger(IntegrationKitInitializerServlet.class.getPackage().getName());

            final String webInfo = AppProperties.getContextPath() + "/WEB-INF/";
            // if the user manually specified a properties file then use this
            // otherwise the file will simply default to "intkit.properties". A
            // name without a '/' is resolved against WEB-INF.
            final String integrationKitOverrideFile = AppProperties.getAppProperties().getStringProperty("intkit_properties",
                    "intkit.properties");
            // A value containing '/' is taken as a path as given; a bare name such as
            // "intkit.properties" becomes WEB-INF/intkit.properties under the context path.
            File intKitProperties = (integrationKitOverrideFile.contains("/")) ? new File(integrationKitOverrideFile) : new File(webInfo,
                    integrationKitOverrideFile);
            // note: an unreadable properties file is only logged, it does not fail
            // the initialization

            if (intKitProperties.canRead()) {
                EnvironmentResourceProvider evp = EnvironmentResourceProvider.getDefaultInstance();
                // The resource is looked up by file name within the file's parent directory, so
                // the name and the directory must match the File built above.
                final InputStream is = evp.openResource(intKitProperties.getName(), true, new String[]{intKitProperties.getParent()});
                try {
                    // Just directly dump these over to AppProperties
                    AppProperties.loadApplicationPropertiesFile(is, false, intKitProperties.getAbsolutePath());
                      logger.info(
                            "Transferred property file contents from: '" + intKitProperties.getAbsolutePath() + "' over to AppProperties");
                }
                finally {
                    // Closing in finally releases the stream even when loading the properties
                    // throws.
                    is.close();
                }
            }
            else {
                logger.warning("Properties file: '" + intKitProperties.getAbsolutePath() + "' was inaccessble to read");
            }
            // The custom_xslt property is used as an additional path to search
            final String customAdditionalPathsToSearch = AppProperties.getAppProperties().getStringProperty("custom_xslt");
            // The Configuration Manager is initialized whether or not the properties file could be
            // read, with custom_xslt as the one extra search path; that entry is null when the
            // property is unset.
            ConfigurationManager.initialize(intKitProperties, new String[]{customAdditionalPathsToSearch});
        }
        catch (ServiceException e) {
            throw new ServletException(e);
        }
        catch (IOException e) {
            throw new ServletException(e);
        }
        catch (Exception e) {
            // ServiceException, IOException and any other exception are all wrapped the same way,
            // so every failure here surfaces as a ServletException.
            throw new ServletException(e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.GenericServlet#destroy()
     */
    @Override
    public void destroy() {
        // Releases the Configuration Manager before the superclass tears down the servlet.
        ConfigurationManager.get().release();
        super.destroy();
    }
}
