/*
 * Wraps a Bundle so a location poll's settings are written and read under fixed keys: provider
 * names, one timeout per provider, a force-update flag, and the Intent to broadcast when done.
 * Every setter writes straight into the wrapped Bundle, so one instance can fill a start Intent's
 * extras and another can decode them.
 */
package com.mellator.common.location;

import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps track of the value to pass/receive from Bundle.
 */
public class LocationPollerParameter {
	/**
	 * LocationPollerResult uses the same prefix, so FORCEUPDATE_KEY resolves to the same string in
	 * both classes.
	 */
	static final String KEY = "com.mellator.common.location.";
	static final String PROVIDERS_KEY = KEY + "EXTRA_PROVIDERS";
	static final String TIMEOUTS_KEY = KEY + "EXTRA_TIMEOUTS";
	static final String FORCEUPDATE_KEY = KEY + "FORCE_UPDATE";
	static final String INTENT_TO_BROADCAST_ON_COMPLETION_KEY = KEY + "EXTRA_INTENT";

	/**
	 * Held by reference, so changes land in the caller's Bundle.
	 */
	private Bundle bundle;

	public LocationPollerParameter(Bundle bundle) {
		this.bundle = bundle;
	}

	public void setProviders(String[] providers) {
		bundle.putStringArray(PROVIDERS_KEY, providers);
	}

	public String[] getProviders() {
		return bundle.getStringArray(PROVIDERS_KEY);
	}

	/**
	 * Read in parallel with the providers: element i is the timeout in milliseconds for provider
	 * i.
	 */
	public void setTimeouts(int[] timeouts) {
		bundle.putIntArray(TIMEOUTS_KEY, timeouts);
	}

	public int[] getTimeouts() {
		return bundle.getIntArray(TIMEOUTS_KEY);
	}

	public boolean getForceUpdate() {
		return bundle.getBoolean(FORCEUPDATE_KEY);
	}

	public void setForceUpdate(boolean forceUpdate) {
		bundle.putBoolean(FORCEUPDATE_KEY, forceUpdate);
	}

	public Intent getIntentToBroadcastOnCompletion() {
	    return bundle.getParcelable(INTENT_TO_BROADCAST_ON_COMPLETION_KEY);
	}

	public void setIntentToBroadcastOnCompletion(Intent intentToBroadcastOnCompletion) {
		bundle.putParcelable(INTENT_TO_BROADCAST_ON_COMPLETION_KEY, intentToBroadcastOnCompletion);
	}
}
