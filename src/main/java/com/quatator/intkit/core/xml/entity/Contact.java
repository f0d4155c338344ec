/*
 * Extends name-based contact comparison with the set of role codes found under the contact's
 * MiscPartyInfo elements. The constructor reads the names through the superclass, then collects
 * every role once. equals, hashCode, toString and isEmpty all combine the roles with the inherited
 * name values, so two contacts match only when both their names and their role sets are equal.
 */
package com.quatator.intkit.core.xml.entity;

import com.quatator.domXML.APDataCollection;
import com.quatator.domXML.ElementPathExpression;
import com.quatator.utils.text.StringUtilities;

import java.util.HashSet;
import java.util.Set;

public class Contact extends ContactName {

    private final Set<String> roles;

    /**
     * Constructor.
     * @param parentPath The path up to and including the element for which names are collected.
     * @param dataCollection The data containing a list of contacts, rooted at parentPath.
     * @param ix Index into parent path.
     */
    public Contact(ElementPathExpression parentPath, APDataCollection dataCollection, int[] ix) {
        super(parentPath, dataCollection, ix);
        roles = new HashSet<String>();
        // ix must be non-null with at least one entry, because ix[0] selects which occurrence of
        // the parent element the role lookup is pinned to.
        ElementPathExpression relativeRolePath = 
            new ElementPathExpression(parentPath.getExpressionWithOnlyElementHierarchy()
                + "[" + ix[0] + "]" + ".MiscPartyInfo.MiscPartyRoleCd");
        for (int[] theIx : dataCollection.createIndexTraversalBasis(relativeRolePath)) {
            // Duplicate role codes across several MiscPartyInfo blocks collapse into one set
            // entry.
            String role = dataCollection.getFieldValue(relativeRolePath.getExpressionWithAllPredicates(), theIx, null);
            roles.add(role);
        }
    }

	/* (non-Javadoc)
	 * @see com.quatator.intkit.core.xml.entity.XMLEntity#create(com.quatator.domXML.ElementPathExpression, com.quatator.domXML.APDataCollection, int[])
	 */
	@Override
	protected XMLEntity create(ElementPathExpression path,
			APDataCollection dataCollection, int[] ix) {
		return new Contact(path, dataCollection, ix);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() + roles.hashCode();
	}
	
	@Override
	public boolean equals(Object anObject) {
		boolean result = super.equals(anObject);
		// Requires the other object to be a Contact as well, so a ContactName with the same names
		// is not equal here.
		if (result && anObject instanceof Contact) {
			Contact that = (Contact) anObject;
			return this.roles.equals(that.roles);
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("; ");
		sb.append("Contact [roles=");
		sb.append(this.roles);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public boolean isEmpty() {
		boolean result = super.isEmpty();
		// Roles are only checked when all name values are empty, and any non-empty role makes the
		// contact non-empty.
		if (result) {
			for (String role : roles) {
				if (!StringUtilities.isEmpty(role)) {
					return false;
				}
			}
		}
		return result;
	}
	
}
