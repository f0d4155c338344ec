/*
 * Extends the platform Subject with flags for internal user, authentication and producer status,
 * plus locally tracked password and account expiry and a transient backend profile data
 * collection. The two expiry checks combine the superclass result with the local flag. Either
 * source can report expiry, but a false local flag cannot clear a true inherited result. Equality
 * adds an exact runtime class check on top of the superclass comparison. The display name comes
 * from the user info's full name.
 */
package com.quatator.intkit.core.security.model;

import com.quatator.domXML.APDataCollection;
import com.quatator.security.model.IUserPrincipal;
import com.quatator.security.model.impl.Subject;

import java.util.Map;

public class IntKitSubject extends Subject implements IDisplayIdentity {

    private static final long serialVersionUID = 7582783271928578023L;

    private boolean isInternalUser;

    private boolean isAuthenticated;

    /**
     * Transient, so it is not serialized and is null after deserialization until set again.
     */
    private transient APDataCollection backendProfileData;

    /**
     * Local password-expiry flag that hasPasswordExpired ORs with the inherited result.
     */
    private boolean expiredPassword;

    private boolean isProducer;

    /**
     * Local account-expiry flag that hasAccountExpired ORs with the inherited result.
     */
    private boolean accountExpired;

    /**
     * Default constructor.
     */
    public IntKitSubject() {
    }

    /**
     * Constructor associating the subject with a principal and its credentials.
     *
     * @param principal principal claiming the subject
     * @param credentials credentials for the principal
     */
    public IntKitSubject(final IUserPrincipal principal, final Map<Object, Object> credentials) {
        super(principal, credentials);
    }

    /**
     * @return internal user flag value
     */
    public boolean isInternalUser() {
        return this.isInternalUser;
    }

    /**
     * @param isInternalUser
     *        internal user flag value
     */
    public void setInternalUser(final boolean isInternalUser) {
        this.isInternalUser = isInternalUser;
    }

    /**
     * @return whether the subject has been authenticated
     */
    public boolean isAuthenticated() {
        return this.isAuthenticated;
    }

    /**
     * @param isAuthenticated whether the subject has been authenticated
     */
    public void setAuthenticated(final boolean isAuthenticated) {
        this.isAuthenticated = isAuthenticated;
    }

    @Override
    public String toString() {
        // Appends the local flags to the superclass text. The password part goes through
        // hasPasswordExpired, so it shows the combined value rather than only the local field.
        final StringBuilder stateAsString = new StringBuilder(super.toString());
        stateAsString.append(", is an internal user: ");
        stateAsString.append(this.isInternalUser());
        stateAsString.append(", has been authenticated: ");
        stateAsString.append(this.isAuthenticated());
        stateAsString.append(", password is expired: ");
        stateAsString.append(this.hasPasswordExpired());
        stateAsString.append(", is a producer: ");
        stateAsString.append(this.isProducer());
        return stateAsString.toString();
    }

    public APDataCollection getBackendProfileData() {
        return this.backendProfileData;
    }

    public void setBackendProfileData(final APDataCollection backendProfileData) {
        this.backendProfileData = backendProfileData;
    }

    /*
     * Also reports the locally set expired password flag.
     * @see com.quatator.security.model.impl.Subject#hasPasswordExpired()
     */
    @Override
    public boolean hasPasswordExpired() {
        // A true inherited result is returned as is. The local flag is read only when the
        // superclass reports the password as not expired.
        boolean hasExpired = super.hasPasswordExpired();

        if (!hasExpired) {
            hasExpired = this.expiredPassword;
        }

        return hasExpired;
    }

    /**
     * Set whether the password is expired
     *
     * @param hasExpired
     */
    public void setPasswordExpired(final boolean hasExpired) {
        this.expiredPassword = hasExpired;
    }

    /**
     * @return the isProducer value
     */
    public boolean isProducer() {
        return this.isProducer;
    }

    /**
     * @param isProducer
     */
    public void setProducer(final boolean isProducer) {
        this.isProducer = isProducer;
    }

    public void setAccountExpired(final boolean accountExpired) {
        this.accountExpired = accountExpired;
    }

    /*
     * @see com.quatator.security.model.impl.Subject#hasAccountExpired()
     */
    @Override
    public boolean hasAccountExpired() {
        // Uses the same OR combination as hasPasswordExpired: a true from the superclass is
        // returned without reading the local flag.
        if (super.hasAccountExpired()) {
            return true;
        } else {
            return this.accountExpired;
        }
    }



    @Override
    public boolean equals(final Object other) {
        boolean isEquals = super.equals(other);
        if (isEquals) {
            // Runs only after super.equals accepts the other object, and additionally requires the
            // exact same runtime class, so an instance of a subclass never equals an
            // IntKitSubject.
            isEquals = this.getClass().equals(other.getClass());
        }
        return isEquals;
    }



    @Override
    public int hashCode() {
        // Adds the class's own hash to the superclass hash, so the result differs from the
        // superclass hash for the same state.
        int hash = super.hashCode();
        hash += IntKitSubject.class.hashCode();
        return hash;
    }



    @Override
    public String getDisplayName () {
        // Takes the display name from the full name of the subject's user info, so getUserInfo
        // must return a non-null value here.
        return getUserInfo ().getFullName ();
    }

}
