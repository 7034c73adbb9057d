/*
 * Mutable bean for a favorite contact: the contact id, display name and enabled flag, each with a
 * getter and a setter, and a toString that prints all three. A new instance starts with id 0, a
 * null name and enabled false.
 */
package com.mellator.common.model;

/**
 * A contact the user shares the position with, while enabled.
 */
public class Favorite {

	private long contactId;
	private String name;
	private boolean enabled;

	public long getContactId() {
		return contactId;
	}

	public void setContactId(long contactId) {
		this.contactId = contactId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "Favorite [contactId=" + contactId + ", name=" + name + ", enabled=" + enabled + "]";
	}
}
