package com.mellator.safeture.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.mellator.common.location.LocationPollerParameter;
import com.mellator.common.location.LocationService;
import com.mellator.common.service.SendPhoneStatusService;
import com.mellator.common.util.PrefsUtil;

/**
 * Reports the phone's position to the server at intervals: each round polls a location fix through
 * LocationService and, when one comes, sends the phone status (SendPhoneStatusService). Rounds come
 * more often while follow-me-home is on; none is made while the service or repeated reporting is
 * switched off.
 */
public class LocationHandler {

    /** Marks the location broadcasts of this handler's own polls. */
    private static final String EXTRA_FOR_REPORT = "com.mellator.safeture.location.FOR_REPORT";
    private static final long INTERVAL = 15 * 60 * 1000;
    private static final long FOLLOW_ME_HOME_INTERVAL = 60 * 1000;

    private static Handler handler;
    private static Runnable round;

    /**
     * Starts the rounds for the running application, or makes one now if they already run.
     */
    public static synchronized void startRepeatedLocationUpdates(Context context) {
        final Context app = context.getApplicationContext();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getBooleanExtra(EXTRA_FOR_REPORT, false)) {
                        app.startService(new Intent(app, SendPhoneStatusService.class));
                    }
                }
            }, new IntentFilter(LocationService.LOCATION_UPDATE));
            round = new Runnable() {
                @Override
                public void run() {
                    boolean followMeHome = PrefsUtil.isFollowMeHome(app);
                    if (PrefsUtil.getReceiverActive(app) && (followMeHome || PrefsUtil.repeatedReporting(app))) {
                        Bundle bundle = new Bundle();
                        LocationPollerParameter parameter = new LocationPollerParameter(bundle);
                        parameter.setProviders(new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER});
                        parameter.setTimeouts(new int[] {60000, 60000});
                        parameter.setIntentToBroadcastOnCompletion(new Intent().putExtra(EXTRA_FOR_REPORT, true));
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        LocationService.requestLocation(app, intent);
                    }
                    handler.postDelayed(this, followMeHome ? FOLLOW_ME_HOME_INTERVAL : INTERVAL);
                }
            };
        }
        handler.removeCallbacks(round);
        handler.post(round);
    }
}
