/*
 * Wraps the result Bundle so the poller and its receiver agree on where the chosen Location and
 * the echoed force-update flag are stored.
 */
package com.mellator.common.location;

import android.location.Location;
import android.os.Bundle;

/**
 * Keeps track of the data to pass/receive in the result Bundle.
 */
public class LocationPollerResult {
    private static final String KEY = "com.mellator.common.location.";

    static final String LOCATION_KEY = KEY + "EXTRA_LOCATION";
    static final String FORCEUPDATE_KEY = KEY + "FORCE_UPDATE";

	private Bundle bundle;

	public LocationPollerResult(Bundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * The cast is unchecked: a missing entry gives null, and a non-Location entry throws
	 * ClassCastException.
	 */
	public Location getLocation() {
		return (Location) bundle.get(LOCATION_KEY);
	}

    public boolean getForceUpdate() {
        return bundle.getBoolean(FORCEUPDATE_KEY);
    }

    public void setForceUpdate(boolean forceUpdate) {
        bundle.putBoolean(FORCEUPDATE_KEY, forceUpdate);
    }

	public void setLocation(Location location) {
		bundle.putParcelable(LOCATION_KEY, location);
	}
}
