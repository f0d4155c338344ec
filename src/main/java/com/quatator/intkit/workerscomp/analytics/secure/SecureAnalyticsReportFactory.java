/*
 * Factory that hands the security framework a new SecureAnalyticsReport for each create call,
 * ignoring the security profile it is given.
 */
package com.quatator.intkit.workerscomp.analytics.secure;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;

public class SecureAnalyticsReportFactory implements ISecureResourceFactory {

    /**
     * {@inheritDoc}.
     */
    public ISecureResource create(ISecurityProfile securityProfile)
            throws com.quatator.security.exception.SecurityException {
        return new SecureAnalyticsReport();
    }

}
