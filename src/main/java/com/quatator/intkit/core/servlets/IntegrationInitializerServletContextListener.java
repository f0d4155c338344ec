/*
 * Initializes the integration kit when the servlet context starts and releases it when the context
 * is destroyed. postLoadProperties finds the integration kit properties file and, if it is
 * readable, merges it into AppProperties. It then initializes ConfigurationManager with that file
 * and the custom_xslt and custom_templates settings. ServiceException and IOException are wrapped
 * in an APException. contextDestroyed releases ConfigurationManager before the base listener's
 * teardown runs.
 */
package com.quatator.intkit.core.servlets;

import com.quatator.logging.LoggingManager;
import com.quatator.service.ServiceException;
import com.quatator.service.config.ConfigurationManager;
import com.quatator.service.config.EnvironmentResourceProvider;
import com.quatator.servlets.shared.InitializerServletContextListener;
import com.quatator.shared.APException;
import com.quatator.utils.AppProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;

/**
 * An application servlet context listener
 */
public class IntegrationInitializerServletContextListener extends
		InitializerServletContextListener {

	/**
	 * Post properties loaded.
	 *
	 * @param config
	 *            The context.
	 *
	 * @throws APException
	 *             the AP exception
	 */
	public void postLoadProperties(final ServletContextEvent config) throws APException {
		try {
			final Logger logger = LoggingManager.getLogger(IntegrationInitializerServletContextListener.class.getPackage().getName());
			logger.info("Begin Integration Kit framework initialization...");

			final String webInfo = AppProperties.getContextPath()
					+ "/WEB-INF/";

			// If intkit_properties is not set, the name defaults to "intkit.properties", which
			// resolves to <context path>/WEB-INF/intkit.properties.
			final String integrationKitOverrideFile = AppProperties.getAppProperties()
					.getStringProperty("intkit_properties",
							"intkit.properties");
			// A value containing a path separator is taken as a full path, otherwise it is resolved under WEB-INF
			final File intKitProperties = integrationKitOverrideFile.contains("/") ?
			        new File(integrationKitOverrideFile) : new File(webInfo, integrationKitOverrideFile);

			// An unreadable file only logs a warning, and ConfigurationManager is still
			// initialized with the same File.
			if (intKitProperties.canRead()) {
	            final EnvironmentResourceProvider evp = EnvironmentResourceProvider.getDefaultInstance();
	            // The resource is opened by bare file name, with the file's parent directory as
	            // the search path.
	            final InputStream is = evp.openResource(intKitProperties.getName(), true, new String[] {intKitProperties.getParent()});
	            try {
	                AppProperties.loadApplicationPropertiesFile(is, false, intKitProperties.getAbsolutePath());
	                logger.info("Transferred property file contents from: '"+intKitProperties.getAbsolutePath()+"' over to AppProperties");
	            } finally {
	                // The stream is closed even when loading the properties throws.
	                is.close();
	            }
			} else {
	            logger.warning("Properties file: '"+intKitProperties.getAbsolutePath()+"' was inaccessble to read");
			}

			// These settings are read after the merge, so the integration kit file can supply
			// them.
			final String customAdditionalPathsToSearch = AppProperties.getAppProperties().getStringProperty("custom_xslt");
			final String customAdditionalTemplates = AppProperties.getAppProperties().getStringProperty("custom_templates");

			ConfigurationManager.initialize(intKitProperties, new String[] {customAdditionalPathsToSearch, customAdditionalTemplates});

		} catch (ServiceException | IOException e) {
			throw new APException("Failed to load integration kit framework - refer to 'caused by' trace", e);
		}
	}

	/**
	 * Releases the configuration manager's resources before the context is destroyed.
	 *
	 * @param sce
	 *            The context event.
	 */
	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
	    ConfigurationManager.get().release();
		super.contextDestroyed(sce);
	}

}
