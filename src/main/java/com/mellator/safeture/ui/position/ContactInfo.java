/*
 * Mutable pair of a contact's display name and phone contact ID; the contacts list shows the name
 * and passes the ID on click.
 */
package com.mellator.safeture.ui.position;

public class ContactInfo {
    String contactName;
    long phoneContactID;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public long getPhoneContactID() {
        return phoneContactID;
    }

    public void setPhoneContactID(long phoneContactID) {
        this.phoneContactID = phoneContactID;
    }
}
