package com.quatator.intkit.core.security.profile;

import com.quatator.database.provider.DatabaseResourceAgent;
import com.quatator.id.Id;
import com.quatator.intkit.core.security.SecurityProperties;
import com.quatator.intkit.core.security.credentials.IntKitCookieAgent;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.intkit.core.security.provider.IntKitSecurityProvider;
import com.quatator.locale.LocaleFactory;
import com.quatator.locale.ResourceBundleManager;
import com.quatator.logging.ExceptionLogger;
import com.quatator.logging.LoggingManager;
import com.quatator.secure.front.SecureFrontController;
import com.quatator.security.credentials.CookieAgent;
import com.quatator.security.exception.AccountLockedException;
import com.quatator.security.exception.AuthenticationFailedException;
import com.quatator.security.exception.PasswordChangeRequiredException;
import com.quatator.security.exception.SecurityException;
import com.quatator.security.model.ISubject;
import com.quatator.security.profile.ISecurityProfile;
import com.quatator.security.profile.builtin.PortalSecurityProfileManager;
import com.quatator.security.provider.ISecurityProvider;
import com.quatator.shared.APException;
import com.quatator.threading.ApplicationContextStore;
import com.quatator.trandef.Transaction;
import com.quatator.utils.text.StringUtilities;
import com.quatator.workitem.context.WorkItemContext;
import com.quatator.workitem.context.WorkItemContextStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Custom implementation of a security profile manager
 */
public class IntKitSecurityProfileManager extends PortalSecurityProfileManager {

	/**
	 * Class logger.
	 */
	private static final Logger LOGGER = LoggingManager.getLogger(IntKitSecurityProfileManager.class.getPackage().getName());
	
	/**
	 * Private security provider has an application scope. The reference to the single existing 
	 * instance is managed by an instance of ApplicationContextStore.
	 * <br>
	 * Lazy singleton managed by ISecurityProfileManger implementation
	 */
	private static final class SecurityProviderStore extends ApplicationContextStore<ISecurityProvider> {
		/**
		 * Constructor defines the store identifier - ensures no name colissions
		 */
		private SecurityProviderStore() {
			// The class name is the store key, which keeps it distinct from other
			// ApplicationContextStore items.
			super(SecurityProviderStore.class.getName());
		}
		
		@Override
		public ISecurityProvider getItem() {
			ISecurityProvider securityProvider = super.getItem();
			// The provider is created on first access and stored for later calls.
			if (securityProvider == null) {
				securityProvider = IntKitSecurityProvider.create();
				setItem(securityProvider);
			}
			return securityProvider;
		}		
	}
	private static final SecurityProviderStore SECURITY_PROVIDER_STORE = new SecurityProviderStore();
	
	/**
	 * Private cache of subjects has an application scope. The reference to the single existing 
	 * instance is managed by an instance of ApplicationContextStore.
	 * <br><br> 
	 * Lazy singleton managed by ISecurityProfileManger implementation
	 */
	private static final class SubjectProviderStore extends ApplicationContextStore<Map<String, ISubject>> {
		
		/**
		 * Constructor defines the store identifier - ensures no name collisions
		 */
		private SubjectProviderStore() {
			super(SubjectProviderStore.class.getName());
		}
		/**
		 * Access the subject map
		 * @return Map of all cached subject mappings
		 */
		private synchronized Map<String, ISubject> getMap() {
			// Synchronized so concurrent first calls create only one map. The synchronized wrapper
			// covers concurrent get and put afterwards.
			Map<String, ISubject> map = getItem();
			if (map == null) {
				map = Collections.synchronizedMap(new HashMap<String, ISubject>());
				setItem(map);
			}
			return map;
		}
		
		/**
		 * Look up a subject from the cache
		 * @param loginId Key to subject
		 * @return Subject mapped to provided login id or null
		 */
		private ISubject getSubject(String loginId) {
			return getMap().get(loginId);
		}
		
		/**
		 * Add or update a subject to the store
		 * @param subject The subject to store
		 */
		private void setSubject(ISubject subject) {
			// Null subjects are ignored. A subject with the same login id replaces the cached one.
			if (subject != null) {
				getMap().put(subject.getLoginId(), subject);
			}
		}
		
	}
	private static final SubjectProviderStore SUBJECT_PROVIDER_STORE = new SubjectProviderStore();
	
	
	@Override
	public ISecurityProfile acquire(HttpServletRequest requestArg, HttpServletResponse responseArg) throws SecurityException {
		
		// Assumes create() yields IntKitSecurityProfile instances.
		IntKitSecurityProfile securityProfile = (IntKitSecurityProfile) super.acquire(requestArg, responseArg);
		
		// if roles are setup based on work item config properties, and work item context lookup current
		if (SecurityProperties.rolesAreSpecificByUserGroup()) {
			LOGGER.finer("Roles with user group affinity configuration is enabled. Potential switch of a different role set in order");
			// A WORKITEMID entity on the request selects the work item whose owner or user group
			// becomes primary.
			final Id workItemId = SecureFrontController.getEntityId(requestArg, "WORKITEMID");
			if (workItemId != null) {
				// retrieve incoming work item context from the request
				DatabaseResourceAgent dra = new DatabaseResourceAgent(this);
				try {
					Transaction transaction = WorkItemContextStore.getTransaction(requestArg);
					WorkItemContext wiContext = WorkItemContextStore.load(workItemId, transaction, dra, securityProfile);
					// This increments the profile's switch counter, so the else branch below will
					// not reset the group later.
					securityProfile.switchPrimaryUserGroup(wiContext.getWorkItem(), requestArg); // to populate new roles set
				} catch (SecurityException se) {
					// Security exceptions always propagate; they are logged only when flagged as a
					// security risk.
					if (se.isSecurityRisk()) {
						ExceptionLogger.log(se, this.getClass(), "acquire");
					}
					throw se;
				} catch (APException ape) {
					// Other failures are logged and swallowed, so the profile is returned with its
					// current roles.
					ExceptionLogger.log(ape, this.getClass(), "acquire");
				} finally {
					// Database resources are closed whether or not the load succeeded.
					dra.closeDatabaseResources(this);
				}
			} else {
				// check if user groups have already been switched for the current request
				
				if (securityProfile.incrementPrimaryUserGroupContextSwitchCount(0, requestArg) == 0) {
					LOGGER.finer(String.format("Switching roles in context back to default primary user group"));
					securityProfile.switchPrimaryUserGroup(null, requestArg);
				}
			}			
		} else {
			LOGGER.finer("Roles with user group affinity configuration is not enabled.");
		}
		return securityProfile;	
	}
	
	public ISecurityProvider getSecurityProvider() {	
		return SECURITY_PROVIDER_STORE.getItem();
	}
	
	
	public ISubject readSubject(HttpServletRequest requestArg) throws SecurityException {
		
		// try to provide a validated, authenticated subject from the subject store
		ISubject subject = internalReadSubject(requestArg);		
		if (subject == null) {
			// retrieve the login id from the identifier cookie
			IntKitCookieAgent cookieAgent = (IntKitCookieAgent)CookieAgent.get();
			// Without a cached subject, the login id comes from the identifier cookie and the
			// password from the PASSWORD parameter.
			String loginId = cookieAgent.getLoginId(requestArg);
			
			if (!StringUtilities.isEmpty(loginId)) {
				String passwordPlainText = requestArg.getParameter("PASSWORD");
				subject = createUnauthenticatedSubject(loginId, passwordPlainText);
			} else {
				
				// A missing login id fails authentication rather than returning null.
				throw new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText("message.Security.MissingUserCredentials", LocaleFactory.get().acquireLocale(requestArg)));
				
			}			
		} else {
			SUBJECT_PROVIDER_STORE.setSubject(subject); 
		}
		return subject;
	}
	
	protected ISubject authenticateSubject(ISecurityProvider securityProviderArg, ISubject questionableSubjectArg, HttpServletRequest requestArg) throws SecurityException {
		// The request is given to the provider before the lookup.
		IntKitSecurityProvider integrationSecurityProvider = (IntKitSecurityProvider) securityProviderArg;
		integrationSecurityProvider.setRequest(requestArg);
		IntKitSubject retrievedSubject = (IntKitSubject) integrationSecurityProvider.getSubject(questionableSubjectArg.getLoginId());
		
		// Checks run in this order: unknown user, expired password, locked account, expired
		// account. The last two both throw AccountLockedException, with different messages.
		if (retrievedSubject == null) {
			throw new AuthenticationFailedException(ResourceBundleManager.get().getExceptionText("message.Security.AuthenticationFailure", LocaleFactory.get().acquireLocale(requestArg)));
		}
			
		if (retrievedSubject.hasPasswordExpired()) {
			throw new PasswordChangeRequiredException(ResourceBundleManager.get().getExceptionText("message.Security.PasswordChangeRequired", LocaleFactory.get().acquireLocale(requestArg)));
		}
		
		if (retrievedSubject.getAccountLocked()) {
			throw new AccountLockedException(ResourceBundleManager.get().getExceptionText("message.Security.AccountLockedDown", LocaleFactory.get().acquireLocale(requestArg)));
	
		}
		
		if (retrievedSubject.hasAccountExpired()) {
			throw new AccountLockedException(ResourceBundleManager.get().getExceptionText("message.Security.AccountExpired", LocaleFactory.get().acquireLocale(requestArg)));
			
		}
		
		// Credentials are copied and the subject marked authenticated only after every check
		// passes. It is then cached so getSubject can find it.
		retrievedSubject.setCredentials(questionableSubjectArg.getCredentials());
		retrievedSubject.setAuthenticated(true);
		
		SUBJECT_PROVIDER_STORE.setSubject(retrievedSubject);
		return retrievedSubject;		
	}
	
	/**
	 * Retrieves the active subject with the provided login id
	 * @param loginId Login id that identifieds the subject
	 * @return Subject from provider or null if not found
	 */
	public ISubject getSubject(String loginId) {
		// Returns null when no subject with this login id has been cached.
		return SUBJECT_PROVIDER_STORE.getSubject(loginId);
	}
	
	public ISecurityProfile buildProfile(ISubject subjectArg) throws SecurityException {	
		final IntKitSecurityProfile securityProfile = (IntKitSecurityProfile) create();
		// Subject and user groups must be set before setRolesByUserGroup, which derives roles from
		// the subject's primary user group.
		securityProfile.setSubject(subjectArg);
		
		// retrieve relationshjp user groups and roles
		final IntKitSecurityProvider securityProvider = (IntKitSecurityProvider) getSecurityProvider();
		securityProfile.setUserGroups(securityProvider.getUserGroups(subjectArg.getId()));
		
		
		
		if (SecurityProperties.rolesAreSpecificByUserGroup()) {
			// retrieve roles with affinity to incoming subject; map will hold hierarchy of role by user gruop
			securityProfile.setRolesByUserGroup(securityProvider.getRolesByUserGroup(subjectArg));
		} else {
			securityProfile.setRoles(securityProvider.getRoles(subjectArg.getId()));
		}
	
		return  securityProfile;		

	}
	
}
