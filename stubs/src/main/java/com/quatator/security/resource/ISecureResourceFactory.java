// Stand-in for the host platform's com.quatator.security.resource.ISecureResourceFactory: makes a secure resource; registered by setting.
package com.quatator.security.resource;

import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;

/**
 * Makes the secure resource the security filter checks. Factories are registered by the setting
 * {@code security.secure_resource_factories} (class names, comma-separated).
 */
public interface ISecureResourceFactory {

    ISecureResource create(ISecurityProfile securityProfile) throws SecurityException;
}
