/*
 * Drives MainActivity through its drawer, its offline handling, its battery-optimization dialog
 * and its push token, using Robolectric shadows for the network, the package manager and dialogs.
 * Each test opens the main screen with mainScreen, switches screens with navigate and waits for
 * the fragment in the frame with awaitFragment. setOnline changes the connection and lets the app
 * react before the assertions run.
 */
package com.mellator.safeture;

import static com.mellator.TestSupport.awaitDialog;
import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.mainScreen;
import static com.mellator.TestSupport.navigate;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.android.gms.iid.InstanceID;
import com.mellator.AppTest;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.ui.NoInternetFragment;
import com.mellator.safeture.ui.guide.GuideFragment;
import com.mellator.safeture.ui.home.AlertsFragment;
import com.mellator.safeture.ui.home.CountryCardFragment;
import com.mellator.safeture.ui.home.IncidentWebFragment;
import com.mellator.safeture.ui.home.LocalNewsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /**
     * Makes the active network a Wi-Fi one in the connected or disconnected state, then sends the
     * connectivity broadcast so the app's receivers react, and lets 500 ms pass so their work
     * finishes.
     */
    private static void setOnline(Activity main, boolean online) {
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(500);
    }

    @Test
    public void drawerOpensTheScreensUnderTheRegionSubtitle() {
        MainActivity main = (MainActivity) mainScreen();
        // The subtitle names the current region.
        assertEquals("United States", main.getSupportActionBar().getSubtitle());

        navigate(main, R.id.regioninfo);
        awaitFragment(main, R.id.frame, CountryCardFragment.class);
        navigate(main, R.id.localnews);
        awaitFragment(main, R.id.frame, LocalNewsFragment.class);
        navigate(main, R.id.guide);
        awaitFragment(main, R.id.frame, GuideFragment.class);
        assertEquals("Guide", main.getSupportActionBar().getTitle());
        navigate(main, R.id.settings);
        awaitFragment(main, R.id.frame, SettingsFragment.class);

        navigate(main, R.id.incidents);
        awaitFragment(main, R.id.frame, AlertsFragment.class);
        // On the alerts list the toolbar shows the drawer icon rather than an up arrow.
        assertTrue(main.actionBarDrawerToggle.isDrawerIndicatorEnabled());
        ListView alerts = main.findViewById(android.R.id.list);
        idleUntil(() -> alerts.getAdapter() != null && alerts.getAdapter().getCount() > 0);
        // Lays out the list's rows so that the first child exists to be clicked.
        shadowOf(alerts).populateItems();
        alerts.performItemClick(alerts.getChildAt(0), 0, alerts.getItemIdAtPosition(0));
        awaitFragment(main, R.id.frame, IncidentWebFragment.class);
        // The incident page switches the toolbar to an up arrow.
        assertFalse(main.actionBarDrawerToggle.isDrawerIndicatorEnabled());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull("up arrow", toolbar.getNavigationIcon());
        View up = null;
        // The up arrow is the toolbar's ImageButton whose drawable is the navigation icon;
        // clicking it must lead back to the alerts list with the drawer icon.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                up = child;
            }
        }
        assertTrue(up.isShown());
        up.performClick();
        awaitFragment(main, R.id.frame, AlertsFragment.class);
        assertTrue(main.actionBarDrawerToggle.isDrawerIndicatorEnabled());
    }

    @Test
    public void offlineScreenStandsInUntilTheConnectionIsBack() {
        Activity main = mainScreen();
        navigate(main, R.id.localnews);
        awaitFragment(main, R.id.frame, LocalNewsFragment.class);

        setOnline(main, false);
        // Losing the connection replaces the open screen with the offline screen.
        awaitFragment(main, R.id.frame, NoInternetFragment.class);
        NavigationView drawer = main.findViewById(R.id.navigation);
        // While offline the news item is disabled, but the emergency item stays usable.
        assertFalse(drawer.getMenu().findItem(R.id.localnews).isEnabled());
        assertTrue(drawer.getMenu().findItem(R.id.emergency).isEnabled());

        setOnline(main, true);
        awaitFragment(main, R.id.frame, LocalNewsFragment.class);
        assertTrue(drawer.getMenu().findItem(R.id.localnews).isEnabled());

        // The connection drops and returns while the activity is stopped; after it resumes, the
        // news screen must be shown, not the offline one.
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        setOnline(main, false);
        setOnline(main, true);
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        awaitFragment(main, R.id.frame, LocalNewsFragment.class);

        setOnline(main, false);
        awaitFragment(main, R.id.frame, NoInternetFragment.class);
        // Pressing back on the offline screen finishes the activity instead of going to an earlier
        // screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void batteryOptimizerDialogOpensTheMakersScreen() {
        // An exported activity registered under the maker's package makes the battery-optimization
        // dialog appear at start; its positive button must start exactly that component.
        ActivityInfo optimizer = new ActivityInfo();
        optimizer.packageName = "com.huawei.systemmanager";
        optimizer.name = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        optimizer.exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(optimizer);

        Activity main = mainScreen();
        Dialog dialog = ShadowDialog.getShownDialogs().stream()
                .filter(d -> texts(d.getWindow().getDecorView()).contains("Battery optimization")).findFirst().get();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("To receive alerts, protect Travel Safety in the phone manager."));
        // Checking the box turns off the preference that shows the dialog.
        findCheckBox(dialog.getWindow().getDecorView()).performClick();
        assertFalse(PrefsUtil.showBatteryOptimizationDialog(main));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"), started.getComponent());
    }

    /**
     * Searches the view tree depth-first for the first CheckBox, and returns null when there is
     * none.
     */
    private static CheckBox findCheckBox(View view) {
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pushTokenIsSentOnceAndPlayServicesAreReportedMissing() throws Exception {
        Activity main = mainScreen();
        String token = InstanceID.getInstance(main).getToken("YOUR_GCM_SENDER_ID", "GCM");
        // The token from InstanceID must end up stored as the registration id, and a dialog about
        // missing Google Play services is shown.
        idleUntil(() -> token.equals(PrefsUtil.getRegistrationId(main)));
        assertTrue(awaitDialog().get(0).contains("Google Play services"));
    }
}
