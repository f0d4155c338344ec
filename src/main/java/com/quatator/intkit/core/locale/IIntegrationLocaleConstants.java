package com.quatator.intkit.core.locale;

import com.quatator.locale.ILocaleConstants;
import com.quatator.locale.ResourceBundleName;

/**
 * Contains references to the bundle that GUI projects will use to localize JSP, Java & JavaScript code.
 * To support code sharing across projects the recommendation is to include any accessor methods in the classes that
 * consume this constant, rather than changing this file.
 *
 */
public interface IIntegrationLocaleConstants extends ILocaleConstants {

    /**
     * The messages bundle contains general localized messages used by the application
     */
    public static final ResourceBundleName INTKIT_MESSAGES_BUNDLE = new ResourceBundleName("intkit_messages");
}
