package com.quatator.intkit.core.security.soap;

import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.resource.ISecureResource;
import com.quatator.security.resource.ISecureResourceFactory;

import java.util.logging.Logger;

/**
 * Factory to return a secure synchronization service object. The same object is returned
 * regardless of the user's security profile. This Id generated for this object will be the same
 * thus allowing the security filter to manage the secure session appropriately.
 */
public class SecureSynchronizationServiceFactory implements ISecureResourceFactory {

  private final static Logger LOGGER =
      LoggingManager.getLogger(SecureSynchronizationServiceFactory.class
          .getPackage().getName());

  /**
   * The service is created once and handed to every profile, so its Id stays the same for all
   * users.
   */
  private final ISecureResource secureSynchronizationService;

  /**
   * Default constructor
   */
  public SecureSynchronizationServiceFactory() {
    LOGGER.info(SecureSynchronizationServiceFactory.class.getName()
        + " was properly installed");
    // Building the service queries the security provider. The provider must therefore be available
    // when this factory is constructed.
    this.secureSynchronizationService = new SecureSynchronizationService();
  }

  @Override
  public ISecureResource create(ISecurityProfile securityProfile) throws SecurityException {
    // factory always returns the same resource
    return this.secureSynchronizationService;
  }
}
