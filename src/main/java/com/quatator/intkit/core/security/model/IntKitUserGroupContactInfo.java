/*
 * Holds a user group's contact details as nine plain strings. They are written only through
 * setters and read back only through toString: there are no getters, no validation and no
 * defaults, so any field never set stays null.
 */
package com.quatator.intkit.core.security.model;

import java.io.Serializable;

/**
 * Contact information of a user group, as the sign-in directory gives it on the group.
 */
public class IntKitUserGroupContactInfo implements Serializable {

    /**
     * A fixed serialization id keeps serialized copies readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 6417320815539402262L;

    private String emailAddress;

    private String primaryContact;

    private String address;

    private String address2;

    private String city;

    private String state;

    private String zip;

    private String phoneNumber;

    private String phoneExt;

    public void setEmailAddress(final String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setPrimaryContact(final String primaryContact) {
        this.primaryContact = primaryContact;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setAddress2(final String address2) {
        this.address2 = address2;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    public void setState(final String state) {
        this.state = state;
    }

    public void setZip(final String zip) {
        this.zip = zip;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setPhoneExt(final String phoneExt) {
        this.phoneExt = phoneExt;
    }

    @Override
    public String toString() {
        // Lists every field by name, with unset ones printed as "null", for example "city=null".
        // This is the only way the stored values come back out of the object.
        return "IntKitUserGroupContactInfo [emailAddress=" + this.emailAddress + ", primaryContact=" + this.primaryContact
                + ", address=" + this.address + ", address2=" + this.address2 + ", city=" + this.city + ", state="
                + this.state + ", zip=" + this.zip + ", phoneNumber=" + this.phoneNumber + ", phoneExt=" + this.phoneExt + "]";
    }
}
