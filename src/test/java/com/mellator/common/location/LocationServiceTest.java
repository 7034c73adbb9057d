/*
 * Drives the location service through polls on Robolectric's location manager: a poll is requested
 * with GPS then network providers, the started service is run, simulated fixes are fed to its
 * listener, and the result it broadcasts is caught and checked. The tests check that the most
 * accurate fix wins and that stale or far-jumped fixes are passed over.
 */
package com.mellator.common.location;

import static com.mellator.TestSupport.fix;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.runStartedServices;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.mellator.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowLocationManager locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    /**
     * Stays null until a poll's result broadcast arrives; the second test resets it so that the
     * second poll's result is told apart from the first.
     */
    private Location broadcast;

    /** Starts a poll of GPS then network, 10 s each, and returns when GPS listens. */
    private void poll() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcast = new LocationPollerResult(intent.getExtras()).getLocation();
            }
        }, new IntentFilter(LocationService.LOCATION_UPDATE));
        Bundle extras = new Bundle();
        LocationPollerParameter parameter = new LocationPollerParameter(extras);
        parameter.setProviders(new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER});
        parameter.setTimeouts(new int[] {10000, 10000});
        parameter.setIntentToBroadcastOnCompletion(new Intent());
        LocationService.requestLocation(context, new Intent().putExtras(extras));
        runStartedServices(LocationService.class);
        // Fixes simulated before the service listens would reach no listener, so the poll waits
        // until one is registered.
        idleUntil(() -> !locations.getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void sixFreshFixesEndThePollWithTheMostAccurate() {
        poll();
        // Accuracy is in metres and smaller is better, so 20, the second fix, is the one expected.
        float[] accuracies = {50, 20, 30, 40, 35, 45};
        for (int i = 0; i < accuracies.length; i++) {
            locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.33 + i * 0.0001, 18.06, accuracies[i]));
        }
        idleUntil(() -> broadcast != null);
        assertEquals(20, broadcast.getAccuracy(), 0);
    }

    @Test
    public void staleFixesAndJumpsFromTheLastPollAreLeftOut() {
        poll();
        Location last = null;
        for (int i = 0; i < 6; i++) {
            last = fix(LocationManager.GPS_PROVIDER, 59.33, 18.06, 30);
            locations.simulateLocation(last);
        }
        idleUntil(() -> broadcast != null);
        broadcast = null;

        poll();
        // Ten minutes old but accurate to 5 m, this fix is stale.
        Location old = fix(LocationManager.GPS_PROVIDER, 59.40, 18.10, 5);
        old.setTime(System.currentTimeMillis() - 10 * 60 * 1000);
        locations.simulateLocation(old);
        // A full degree north of the first poll's fixes, about 111 km, one second after the last
        // of them, at 5 m.
        Location jump = fix(LocationManager.GPS_PROVIDER, 60.33, 18.06, 5);
        jump.setTime(last.getTime() + 1000);
        locations.simulateLocation(jump);
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.3301, 18.06, 25));

        idleUntil(() -> broadcast != null);
        // The 25 m fix is chosen over both 5 m ones, so those two were left out.
        assertEquals(59.3301, broadcast.getLatitude(), 0.00001);
    }
}
