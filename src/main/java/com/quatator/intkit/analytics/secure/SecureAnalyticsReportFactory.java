/*
 * Supplies a new SecureAnalyticsReport on each create call and ignores the security profile passed
 * in.
 */
package com.quatator.intkit.analytics.secure;

import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;

public class SecureAnalyticsReportFactory implements ISecureResourceFactory {

	/* (non-Javadoc)
	 * @see com.quatator.security.resource.ISecureResourceFactory#create(com.quatator.security.profile.ISecurityProfile)
	 */
	public ISecureResource create(ISecurityProfile securityProfile) throws com.quatator.security.exception.SecurityException {
		return new SecureAnalyticsReport();
	}

}
