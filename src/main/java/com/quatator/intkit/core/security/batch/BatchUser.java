package com.quatator.intkit.core.security.batch;

import com.quatator.id.Id;
import com.quatator.service.text.EqualityChecker;
import com.quatator.service.text.HashCodeCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is intended to be serialized/de-serialized by batch processes which are to be automatically processed by the system.
 * Furthermore, the keystore encryption algorithms will be applied to the contained username and password.
 */
public final class BatchUser implements Serializable, Cloneable {
	/**
	 * Version UID
	 */
	private static final long serialVersionUID = 2590490386505214564L;
	/**
	 * Subject id
	 */
	private Id subjectId;
	/**
	 * A user name to use for authentication purposes, essentially the LoginID
	 */
	private String username;
	/**
	 * A password to use for authentication purposes
	 */
	private String password;
	/**
	 * Permissions this user has.
	 */
	private List<String> permissions = new ArrayList<String>();
	/**
	 * User groups this user belongs to.
	 */
	private List<String> userGroups = new ArrayList<String>();
	
	/**
	 * Constructor
	 */
	public BatchUser() {
		super();
	}
	
	/**
	 * The full constructor
	 * @param subjectId The subject id of the current subject to gather credentials for 
	 * @param username The user name
	 * @param password The password
	 */
	public BatchUser(final Id subjectId, final String username, final String password) {
		// The permission and user group lists come from the field initialisers and always start
		// empty, even with this constructor.
		this.subjectId = subjectId;
		this.username = username;
		this.password = password;
	}

	/**
	 * Adds a permission name to the list of permissions
	 * @param permissionName The permission name
	 */	
	public void addPermission(final String permissionName) {
		// Duplicates and nulls are accepted, and order is kept. Because whole lists take part in
		// equals, the same names in a different order make two users unequal.
		this.permissions.add(permissionName);
	}

	/**
	 * Adds a user group name to the list of user group names
	 * @param userGroupName The user group name
	 */	
	public void addUserGroup(final String userGroupName) {
		this.userGroups.add(userGroupName);
	}
	
	/**
	 * The password
	 * @return The password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the password
	 * @param password The password
	 */
	public void setPassword(final String password) {
		this.password = password;
	}

	/**
	 * The user name
	 * @return The user name
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * The permissions
	 * @return The permissions
	 */
	public List<String> getPermissions() {
		// Returns the live list, so changes made through it alter this user's equality and hash
		// code.
		return this.permissions;
	}
	
	/**
	 * The user groups
	 * @return The user groups
	 */
	public List<String> getUserGroups() {
		return this.userGroups;
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object other) {
		
		if (this == other) {
			return true;
		}
		if (other instanceof BatchUser) {
			final BatchUser otherUser = (BatchUser) other;

			// Arguments are laid out as this/other pairs, one pair per field. hashCode must cover
			// the same five fields, so a new field has to be added in both places.
			return EqualityChecker.areEqual(new Object[]{subjectId, otherUser.subjectId, username, 
					otherUser.username, password, otherUser.password, 
					permissions, otherUser.permissions,
					userGroups, otherUser.userGroups});
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal users hash alike.
		return HashCodeCalculator.calculate(new Object[]{subjectId, username, password, permissions, userGroups});
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("BatchUser [subject id = ");
		builder.append(subjectId);
		builder.append(", username=");
		builder.append(username);
		builder.append(", password=");
		builder.append(password);
		builder.append(", permissions=");
		builder.append(permissions);
		builder.append(", userGroups=");
		builder.append(userGroups);
		builder.append("]");
		return builder.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies references only. Both lists are copied so additions on the clone
		// leave this user's lists unchanged. The Id and strings stay shared.
		final BatchUser copy = (BatchUser) super.clone();
		copy.permissions = new ArrayList<String>(this.permissions);
		copy.userGroups = new ArrayList<String>(this.userGroups);
		return copy;
	}

	/**
	 * Set the user name
	 * @param username The user name
	 */
	public void setUsername(final String username) {
		this.username = username;
	}

	/**
	 * Gets the subject id
	 * @return The subject id
	 */
	public Id getSubjectId() {
		return subjectId;
	}

	/**
	 * Set the subject id
	 * @param subjectId The subject id
	 */
	public void setSubjectId(final Id subjectId) {
		this.subjectId = subjectId;
	}
}
