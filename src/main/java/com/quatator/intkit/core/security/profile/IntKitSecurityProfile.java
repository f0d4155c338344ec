package com.quatator.intkit.core.security.profile;

import com.quatator.id.Id;
import com.quatator.intkit.core.security.SecurityProperties;
import com.quatator.intkit.core.security.model.IntKitSubject;
import com.quatator.intkit.core.security.model.IntKitUserGroup;
import com.quatator.intkit.core.security.model.IntKitUserGroups;
import com.quatator.logging.LoggingManager;
import com.quatator.security.exception.DataAccessDeniedException;
import com.quatator.security.model.IRoles;
import com.quatator.security.model.ISubject;
import com.quatator.security.model.IUserGroup;
import com.quatator.security.model.IUserGroups;
import com.quatator.security.profile.builtin.PortalSecurityProfile;
import com.quatator.utils.EqualityChecker;
import com.quatator.workitem.model.IWorkItem;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Custom security profile implementation.
 * This custom implementation augments the built in PortalSecurityProfile in order to 
 * implement the following functions
 * 1. Switches role set when properties are set for roles with user group affinity
 * 2. Has the ability to alter the active user groups and roles at run time with a user group switch
 */
public class IntKitSecurityProfile extends PortalSecurityProfile {

	private static final Logger LOGGER = LoggingManager.getLogger(IntKitSecurityProfile.class.getPackage().getName());
	private static final String REQUEST_WORK_ITEM_CONTEXT_COUNT_KEY = "REQUEST_WORK_ITEM_CONTEXT_COUNT";

	/**
	 * Required for Serializable
	 */
	private static final long serialVersionUID = 15903975250090477L;
	
	/**
	 * Map of user groups and roles 
	 */
	private Map<Id, IRoles> rolesByUsergroup;
	
	/**
	 * Concurrent code within this class needs to use
	 * this field to increment / status the number of
	 * primary user group switches which occurred during its
	 * processing
	 */
	private final AtomicInteger primaryUserGroupContextSwitchCounter = new AtomicInteger(0);
	
	@Override
	public void checkDataAccess(Id dataItemId) throws DataAccessDeniedException {
		// The cast assumes the subject is an IntKitSubject and throws ClassCastException
		// otherwise. Internal users skip the inherited data access check entirely.
		IntKitSubject subject = (IntKitSubject) getSubject();
		if (subject.isInternalUser()) {
			return;			
		} 
		super.checkDataAccess(dataItemId);
	}
	
	/**
	 * Sets the the map of available roles based on user group
	 * @param rolesByUserGroupArg - map of available roles based on user group
	 */
	public void setRolesByUserGroup(Map<Id, IRoles> rolesByUserGroupArg) {
		// The map must be assigned before setRoles() runs, because it reads the map. Subject and
		// user groups must already be set on the profile too.
		rolesByUsergroup = rolesByUserGroupArg;
		this.setRoles();
	}
	
	/**
	 * Recursively searches a tree hierarchy of user groups to verify the existence of roles
	 * @param childUserGroupArg Prospective user group to probe for affinity to roles
	 * @return User group with affinity; an IllegalArgumentException is thrown if none can be located
	 */
	private IntKitUserGroup getUserGroupWithRoles(IntKitUserGroup childUserGroupArg) {
		
		IntKitUserGroup retVal = null;
		
		if (childUserGroupArg == null) {
			throw new IllegalArgumentException("Incoming child user group cannot be null.");
		}
		
		// Walks up the parent chain until a group has an entry in the map. At the root, the null
		// parent triggers the IllegalArgumentException above.
		if (rolesByUsergroup.containsKey(childUserGroupArg.getId())) { 
			retVal = childUserGroupArg;
		} else {
			retVal = getUserGroupWithRoles(childUserGroupArg.getParent());
		}
		
		return retVal;
	}
	
	/**
	 * Synchronized on the profile so role writes and reads do not interleave between threads
	 * sharing it.
	 */
	@Override
	public synchronized void setRoles(IRoles rolesArg) {
		super.setRoles(rolesArg);
	}
	
	@Override
	public synchronized  IRoles getRoles() {
		return super.getRoles();
	}
	
	/**
	 * Assigns roles based on user group
	 */
	private void setRoles() {
		
		// When the property is off, the roles set elsewhere are left unchanged.
		if (SecurityProperties.rolesAreSpecificByUserGroup()) {
			final ISubject subject = getSubject(); 
			final IUserGroups userGroups = getUserGroups();
			// The primary group is resolved up the hierarchy to the nearest ancestor that has
			// roles.
			final IntKitUserGroup userGroupWithRoles = getUserGroupWithRoles((IntKitUserGroup) userGroups.getPrimaryUserGroup(subject.getPrincipal()));
			super.setRoles(rolesByUsergroup.get(userGroupWithRoles.getId()));
		}		
	}
	
	/**
	 * Switches the primary user group in context for a portal subject.<p>
	 *  
	 * If the incoming work item is not null, the incoming work item is used to locate
	 * the primary user group.<p>
	 * 
	 * The work item's owner group is tried first, then its user group. Failing both of
	 * these options, the subject's primary default user group is used.<p>
	 * @param workItem Incoming work item possibly containing user group information
	 * @param request The http service request
	 * @return The user group that was primary before the switch
	 */
	public IUserGroup switchPrimaryUserGroup(IWorkItem workItem, HttpServletRequest request) {
		
		final IntKitUserGroups uGroups = (IntKitUserGroups) this.getUserGroups();
		IUserGroup primaryUserGroup = null;
		IUserGroup previousUserGroup = null;
		
		// Any non-null work item counts as a switch, even when neither of its groups resolves and
		// the default group is used.
		if (workItem != null) {
			primaryUserGroup = uGroups.getUserGroup(workItem.getOwnerGroupId());
			if (primaryUserGroup == null) {
				primaryUserGroup = uGroups.getUserGroup(workItem.getUserGroupId());
			}
			incrementPrimaryUserGroupContextSwitchCount(1, request);
		}
		
		if (primaryUserGroup == null) {			
			primaryUserGroup = uGroups.getPrimaryDefaultUserGroup(this.getSubject().getPrincipal());			
		}
				
		// setPrimaryUserGroup returns the group it replaced, which may be null on the first call.
		previousUserGroup = uGroups.setPrimaryUserGroup(primaryUserGroup);
		
		if (EqualityChecker.areEqual(previousUserGroup, primaryUserGroup)) {
			LOGGER.fine(String.format("No switching of roles necessary. Current user group set is equal to incoming user group"));
		} else {
			final String prevUserGroupId = previousUserGroup != null ? previousUserGroup.getId().asString() : "Not yet set";  
			LOGGER.info(String.format("Switched roles in context from user group %s to user group %s", prevUserGroupId,  primaryUserGroup.getId()));
			// This is the no-argument overload, which recomputes roles from the map for the new
			// primary group.
			this.setRoles(); // reset the roles based on user group
		}
		
		return previousUserGroup;
	}
	
	/**
	 * Increments the number of user group switches that happen during request processing.
	 * The count is kept in an atomic counter; a positive increment is also recorded on the request,
	 * and a negative increment is only applied if such a record exists.
	 * @return New count of switch occurrences
	 */
	public int incrementPrimaryUserGroupContextSwitchCount(int incrementValueArg, HttpServletRequest request) {
		
		// A positive value overwrites the request attribute with that value rather than adding to
		// it. For example, +1 sets the counter from 0 to 1 and the attribute to 1.
		if (incrementValueArg > 0) {
			request.setAttribute(REQUEST_WORK_ITEM_CONTEXT_COUNT_KEY, Integer.valueOf(incrementValueArg));
		} else if (incrementValueArg < 0) {
			// A negative value is applied only if this request recorded a positive one. Otherwise
			// the counter is returned unchanged, so a later -1 cannot take it below what was
			// added.
			final Integer requestIncrementValue = (Integer) request.getAttribute(REQUEST_WORK_ITEM_CONTEXT_COUNT_KEY);
			if (requestIncrementValue == null) {
				// Adding zero just reads the current value. Passing 0 as the argument does the
				// same through the path below.
				return primaryUserGroupContextSwitchCounter.addAndGet(0); // no adjustment
			}
		} 
		
		final int updatedCount = primaryUserGroupContextSwitchCounter.addAndGet(incrementValueArg);
		LOGGER.finest(String.format("Work item context count = %d", Integer.valueOf(updatedCount)));
		return updatedCount;
	}
}
