/*
 * One emergency button's title, icon resource id and phone number. The title and icon are fixed at
 * construction, while the number alone can be replaced later through setPhoneNumber.
 */
package com.mellator.safeture.ui.emergency;

/**
 * One emergency service on the emergency screen: its name, icon and phone number.
 */
public class EmergencyPhoneNumberButtonItem {

    private final String title;
    private final int icon;
    private String phoneNumber;

    public EmergencyPhoneNumberButtonItem(String title, int icon, String phoneNumber) {
        this.title = title;
        this.icon = icon;
        this.phoneNumber = phoneNumber;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
