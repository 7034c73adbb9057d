/*
 * Drives the tracking screen against FakeMap, which records markers, icons, the camera and
 * my-location state. friendSharingWithMe seeds Anna's positions, and runStartedServices runs
 * LocationService so simulated GPS fixes reach the screen. The share test reads the shared intent
 * out of the support ShareActionProvider by reflection. The follow-me-home test toggles the button
 * and checks the preference, the server status and the LocationService start.
 */
package com.mellator.safeture.ui.position;

import static com.mellator.TestSupport.await;
import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.click;
import static com.mellator.TestSupport.fix;
import static com.mellator.TestSupport.friendSharingWithMe;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.mainScreen;
import static com.mellator.TestSupport.navigate;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.runStartedServices;
import static com.mellator.TestSupport.settle;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.widget.ListView;

import com.mellator.AppTest;
import com.mellator.FakeMap;
import com.mellator.common.SafetureApplication;
import com.mellator.common.location.LocationService;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.R;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** The position map, sharing my position and follow-me-home. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest extends AppTest {

    /**
     * The application context, used for the location manager and the server proxy.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static Activity trackingScreen() {
        Activity main = mainScreen();
        navigate(main, R.id.tracking);
        awaitFragment(main, R.id.frame, TrackingFragment.class);
        return main;
    }

    @Test
    public void friendsAndMyPositionShowOnTheMapAndAChosenFriendIsCentred() {
        // Anna gets two positions: 59.33,18.06 and 59.34,18.07.
        friendSharingWithMe(context, "+46709999999", "Anna", 59.33, 18.06, 59.34, 18.07);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity main = trackingScreen();
        settle();
        FakeMap map = FakeMap.current;
        assertTrue(map.myLocationEnabled);
        // The first position is drawn as a marker titled Anna with the trail icon, and the second
        // as an azure marker. FakeMap records each icon as a "resource" or "hue" string.
        assertEquals(2, map.markers.size());
        assertEquals("Anna", map.markers.get(0).title);
        assertEquals(new LatLng(59.33, 18.06), map.markers.get(0).position);
        assertEquals("resource " + R.drawable.trail, map.markers.get(0).icon);
        assertEquals(new LatLng(59.34, 18.07), map.markers.get(1).position);
        assertEquals("hue " + BitmapDescriptorFactory.HUE_AZURE, map.markers.get(1).icon);

        // Fixes only reach the app once the service has registered a listener, so the test waits
        // for that before sending the fixes.
        runStartedServices(LocationService.class);
        idleUntil(() -> !shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        for (int i = 0; i < 6; i++) {
            shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.5, 18.25, 10));
        }
        idleUntil(() -> map.myLocation != null);
        assertEquals(59.5, map.myLocation.getLatitude(), 0);
        assertEquals(new LatLng(59.5, 18.25), map.camera.target);
        // My location and the camera follow the fix at 59.5,18.25, while the marker count stays at
        // two.
        assertEquals(2, map.markers.size());

        shadowOf(main).clickMenuItem(R.id.action_add_friends);
        awaitFragment(main, R.id.frame, FavoritesFragment.class);
        ListView list = main.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Anna's row is found by its text, so the test does not depend on the row order.
        int anna = 0;
        while (!texts(list.getChildAt(anna)).contains("Anna")) {
            anna++;
        }
        list.performItemClick(list.getChildAt(anna), anna, list.getItemIdAtPosition(anna));
        awaitFragment(main, R.id.frame, TrackingFragment.class);
        // Returning to the tracking screen creates a new FakeMap. The test waits for that new map
        // and its camera before checking the centring.
        idleUntil(() -> FakeMap.current != map && FakeMap.current.camera != null);
        assertEquals(new LatLng(59.34, 18.07), FakeMap.current.camera.target);
        // The camera centres on Anna's second position at zoom 10.
        assertEquals(10, FakeMap.current.camera.zoom, 0);
    }

    @Test
    public void myPositionIsSharedAsALink() throws Exception {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity main = trackingScreen();
        runStartedServices(LocationService.class);
        idleUntil(() -> !shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        for (int i = 0; i < 6; i++) {
            shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.5, 18.25, 10));
        }
        // The share item's provider comes from the options menu.
        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
                shadowOf(main).getOptionsMenu().findItem(R.id.action_share));
        // The shared text starts out empty, so the test waits until a fix has filled it in.
        idleUntil(() -> sharedIntent(share).getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        Intent shared = sharedIntent(share);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The link holds the latitude and longitude of the fix, comma separated.
        assertEquals("My position: https://maps.google.com/?q=59.5,18.25", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The intent the share menu item shares, as its provider keeps it. */
    private static Intent sharedIntent(ShareActionProvider share) {
        // The provider's chooser model is looked up by the same context and history file name the
        // provider holds, so it is the model whose intent the provider set. The fields and methods
        // are not public, hence setAccessible.
        try {
            Field file = ShareActionProvider.class.getDeclaredField("mShareHistoryFileName");
            file.setAccessible(true);
            Field context = ShareActionProvider.class.getDeclaredField("mContext");
            context.setAccessible(true);
            Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
            Method get = model.getDeclaredMethod("get", Context.class, String.class);
            get.setAccessible(true);
            Method getIntent = model.getDeclaredMethod("getIntent");
            getIntent.setAccessible(true);
            return (Intent) getIntent.invoke(get.invoke(null, context.get(share), file.get(share)));
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test as an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void followMeHomeStartsAndStopsWithTheReporting() {
        Activity main = trackingScreen();
        SafetureApplication app = (SafetureApplication) context;
        // The first click turns follow-me-home on. The server status gains a
        // followMeHomeActiveSince value, and a LocationService start is requested.
        click(main, R.id.tracking_button);
        assertTrue(PrefsUtil.isFollowMeHome(main));
        idleUntil(() -> await(app.getServerProxy().getStatus()).optString("followMeHomeActiveSince").length() > 0);
        idleUntil(() -> LocationService.class.getName().equals(nextStartedService()));

        // The second click turns it off, and the server's followMeHomeActiveSince value becomes
        // empty again.
        click(main, R.id.tracking_button);
        assertFalse(PrefsUtil.isFollowMeHome(main));
        idleUntil(() -> await(app.getServerProxy().getStatus()).optString("followMeHomeActiveSince").isEmpty());
    }

    /**
     * Takes the next entry from the started-service queue and returns its class name, or null when
     * the queue is empty.
     */
    private static String nextStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }
}
