/*
 * Guards synchronization requests, meaning any request whose URI contains
 * "SynchronizationService". For those requests, the filter is told to require the
 * canExecuteSynchronizationServices permission, with no roles and no data item. The constructor
 * looks up the permission once through the security provider. If the provider does not define it,
 * a warning is logged and the set returned for recognized requests stays empty. The Id is built
 * from the class name, so every instance carries the same name.
 */
package com.quatator.intkit.core.security.soap;

import com.quatator.id.Id;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.IPermission;
import com.quatator.security.model.IRole;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.impl.SecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.security.resource.ISecureResource;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The default <code>ISecureResource</code> provided with the filter. Requests for the
 * synchronization services require the permission canExecuteSynchronizationServices, when that
 * permission is defined.
 *
 */
@SuppressWarnings("javadoc")
public class SecureSynchronizationService implements ISecureResource {

  private static final Logger LOGGER = LoggingManager.getLogger(SecureSynchronizationService.class
      .getPackage().getName());

  private static final String REQUISITE_PERMISSION_NAME = "canExecuteSynchronizationServices";

  private static final long serialVersionUID = 8961008097401729993L;

  /**
   * Built from the class name rather than per instance, so every instance gets the same
   * identifying string.
   */
  private final Id id = new Id(SecureSynchronizationService.class.getName());

  /**
   * Holds at most one permission and is filled only by the constructor; the same set object is
   * handed to every caller.
   */
  private final Set<IPermission> requisitePermissions = new HashSet<IPermission>();

  /**
   * Default constructor
   */
  public SecureSynchronizationService() {

    // The provider is queried when the object is built, so a permission added to the repository
    // later is not seen by this instance.
    ISecurityProvider securityProvider = SecurityProfileManager.get().getSecurityProvider();
    IPermission permission = securityProvider.getPermission(REQUISITE_PERMISSION_NAME);
    if (permission == null) {
      LOGGER.warning("Requisite permission named: " + REQUISITE_PERMISSION_NAME
          + " is missing from ACSI permission repository");
      LOGGER.warning("Synchronization service protection will work but in a less secure fashion");
    } else {
      this.requisitePermissions.add(permission);
      LOGGER.info(SecureSynchronizationService.class.getName() + " was properly installed");
    }
  }

  @Override
  public Id getId() {
    return id;
  }

  @Override
  public boolean recognizesRequest(HttpServletRequest request, ISecurityProfile securityProfile)
    throws SecurityException {
    // Matching is a case-sensitive substring test on the URI, so for example
    // /ws/SynchronizationService and /ws/SynchronizationServiceV2 are both recognized.
    return request.getRequestURI().contains("SynchronizationService");
  }

  @Override
  public Set<IRole> getValidRolesNeededForExecutingRequest(HttpServletRequest recognizedRequest,
    ISecurityProfile securityProfile) throws SecurityException {
    // Roles play no part here; null is returned instead of an empty set.
    return null;
  }

  @Override
  public Set<IPermission> getPermissionsNeededForExecutingRequest(HttpServletRequest recognizedRequest,
    ISecurityProfile securityProfile) throws SecurityException {
    // Returns the shared set, which is empty when the permission was missing at construction.
    return this.requisitePermissions;
  }

  @Override
  public Id getDataItemIdAssociatedWithRequest(HttpServletRequest recognizedRequest,
    ISecurityProfile securityProfile) throws SecurityException {
    // No data item is tied to a synchronization request, so null is returned.
    return null;
  }

}
