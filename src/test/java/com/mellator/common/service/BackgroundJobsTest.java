/*
 * Drives the app's background services under Robolectric. Alarms are fired from the shadow
 * AlarmManager, the services they start are run with runStartedServices, and idleUntil waits for
 * the results. Outcomes are read from the app's broadcasts, its preferences and its database. Each
 * test brings up the main screen with mainScreen, and the telephony and location shadows supply a
 * changed country, a GPS fix or a new SIM.
 */
package com.mellator.common.service;

import static com.mellator.TestSupport.fix;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.mainScreen;
import static com.mellator.TestSupport.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.mellator.AppTest;
import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.alarm.AlarmHandler;
import com.mellator.common.db.DbAdapter;
import com.mellator.common.location.LocationService;
import com.mellator.common.model.ReceivedSms;
import com.mellator.common.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

/** The background work: the alarms' country and event checks, the phone status and the SIM check. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keys from the last new-event broadcast. They stay null until one arrives, which is what the
     * idleUntil calls wait for.
     */
    private int[] newEventKeys;

    private void listenForNewEvents() {
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                newEventKeys = intent.getIntArrayExtra("newReceiverMessageKeys");
            }
        }, new IntentFilter("com.mellator.common.ACTION_BROADCAST_NEW_EVENT"));
    }

    /** The platform fires the app's alarm whose action ends so. */
    private void fireAlarm(String action) {
        // Fires the first scheduled alarm whose intent action ends with the given suffix, and
        // throws an AssertionError if none matches. Firing only delivers the alarm's intent, so
        // the tests then run the started service themselves.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith(action)) {
                alarms.fireAlarm(alarm);
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    @Test
    public void countryCheckFindsTheNewCountryAndItsEvents() {
        mainScreen();
        listenForNewEvents();
        final String[] region = new String[1];
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                region[0] = intent.getStringExtra("com.mellator.common.EXTRA_REGION_KEY");
            }
        }, new IntentFilter(ApplicationState.REGION_CHANGED));
        // The API password is saved and both passwords are cleared. The checks after the alarm
        // then show that the country check restored the same API password and fetched an SMS
        // password.
        String apiPassword = PrefsUtil.getApiPassword(context);
        PrefsUtil.setApiPassword(context, "");
        PrefsUtil.setSmsPassword(context, "");
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Operator "24001" carries mobile country code 240 and the ISO code is "se", which the
        // check reports as a new country.
        shadowOf(phone).setNetworkOperator("24001");
        shadowOf(phone).setNetworkCountryIso("se");

        fireAlarm(".ACTION_CHECK_COUNTRY");
        runStartedServices(CheckCountryService.class);
        idleUntil(() -> "se".equals(region[0]));
        assertEquals("se", PrefsUtil.getCustomCountry(context).getIsoCode());
        assertEquals(apiPassword, PrefsUtil.getApiPassword(context));
        assertFalse(PrefsUtil.getSmsPassword(context).isEmpty());

        // The event notifier, started after the region change, reports the region's new event, key
        // 2001.
        runStartedServices(EventNotifierService.class);
        idleUntil(() -> newEventKeys != null);
        assertArrayEquals(new int[] {2001}, newEventKeys);
    }

    @Test
    public void eventCheckAlarmStoresTheReceiversNewEvents() {
        mainScreen();
        listenForNewEvents();
        fireAlarm(".ACTION_CHECK_EVENTS");
        runStartedServices(EventNotifierService.class);
        idleUntil(() -> newEventKeys != null);
        // The broadcast's key order is not relied on, so a sorted copy is compared.
        int[] keys = newEventKeys.clone();
        Arrays.sort(keys);
        assertArrayEquals(new int[] {2001, 3001, 3002}, keys);
        DbAdapter db = new DbAdapter(context).open();
        // The database holds five message keys, more than the three reported as new.
        assertEquals(5, db.getAllMessageKeys().size());
        db.close();
    }

    @Test
    public void alarmsRegisteredByAnEarlierProcessAreStopped() throws Exception {
        mainScreen();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // mainScreen leaves two alarms scheduled; after freshProcess, the stop calls must still
        // cancel both.
        assertEquals(2, alarms.getScheduledAlarms().size());
        freshProcess();
        AlarmHandler.stopCheckEventsAlarm(context);
        AlarmHandler.stopCheckCountryAlarm(context);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void reportedPositionSendsThePhoneStatusAndTheReceivedSms() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mainScreen();
        DbAdapter db = new DbAdapter(context).open();
        db.addReceivedSms(new ReceivedSms("+4670", "ALERT: storm", "+4600", 1000L, 2000L, "240", "01"));

        runStartedServices(LocationService.class);
        idleUntil(() -> !shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
        // Six identical fixes are fed to the registered location listeners.
        for (int i = 0; i < 6; i++) {
            shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 59.33, 18.06, 10));
        }
        runStartedServices(SendPhoneStatusService.class);
        // The received SMS table empties once the status has been sent, and the SMS match filter
        // then holds the server's ALERT and WARNING.
        idleUntil(() -> db.getReceivedSmss().isEmpty());
        assertEquals(Arrays.asList("ALERT", "WARNING"), PrefsUtil.getSmsMatchFilter(context));
        db.close();
    }

    @Test
    public void newSimCardEndsTheRegistration() {
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimSerialNumber("8946000000000000002");
        mainScreen();
        // Stored after mainScreen, so the stored serial differs from the one the phone reports.
        PrefsUtil.setSimCard(context, "8946000000000000001");
        final boolean[] simChanged = new boolean[1];
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                simChanged[0] = true;
            }
        }, new IntentFilter("com.mellator.common.ACTION_BROADCAST_SIM_CHANGED"));

        runStartedServices(SimDetectorService.class);
        // Each idleUntil that times out throws an AssertionError, which is swallowed here so the
        // wait can run up to three times.
        for (int i = 0; i < 3 && !simChanged[0]; i++) {
            try {
                idleUntil(() -> simChanged[0]);
            } catch (AssertionError stillWaiting) {
                // The service looks at the SIM a minute after it starts.
            }
        }
        // The switch ends in the NON_REGISTERED state, with the new serial stored in place of the
        // old one.
        idleUntil(() -> ((SafetureApplication) context).getApplicationState().getCurrentState() == ApplicationState.State.NON_REGISTERED);
        assertEquals("8946000000000000002", PrefsUtil.getSimCard(context));
    }
}
