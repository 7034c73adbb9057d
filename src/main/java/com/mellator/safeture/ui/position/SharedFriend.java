/*
 * Plain data for one friend row: name and followMeHome flag picking its icon.
 */
package com.mellator.safeture.ui.position;

public class SharedFriend {
    public String name;
    public boolean followMeHome;
}
