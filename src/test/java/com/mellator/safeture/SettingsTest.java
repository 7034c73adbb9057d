/*
 * Checks the settings screen and the two prompts that lead into it: registering a phone number and
 * extending the subscription. Tests reach the main screen either through mainScreen or through
 * mainScreenOfRegisteredDevice, which returns the ActivityController so a test can drive the
 * lifecycle. tapPreference clicks rows by key, and results are read from preferences, dialogs,
 * started activities and the server's status.
 */
package com.mellator.safeture;

import static com.mellator.TestSupport.await;
import static com.mellator.TestSupport.awaitDialog;
import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.click;
import static com.mellator.TestSupport.deliverSms;
import static com.mellator.TestSupport.idleUntil;
import static com.mellator.TestSupport.mainScreen;
import static com.mellator.TestSupport.navigate;
import static com.mellator.TestSupport.nextStarted;
import static com.mellator.TestSupport.register;
import static com.mellator.TestSupport.registrationSmsFrom;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.settle;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.mellator.AppTest;
import com.mellator.common.SafetureApplication;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.server.ServerHelper;
import com.mellator.safeture.ui.ExtendSubFragment;
import com.mellator.safeture.ui.RegisterPhoneNrFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, and the register and extend prompts that lead to it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Taps the settings row with the given key on the screen shown. */
    private static void tapPreference(SettingsFragment settings, String key) {
        // Lays out the rows so a child view exists to click, then clicks the first row whose
        // Preference key matches and lets 100 ms pass. It throws an AssertionError when no row has
        // the key.
        ListView list = settings.getView().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                runFor(100);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** A registered device with region data and SMS gateways, as after the welcome screen. */
    private ActivityController<MainActivity> mainScreenOfRegisteredDevice() {
        // Registers, then waits for the region info and SMS gateways through a ServerHelper built
        // from the application's logger and proxy, before the activity is built and set up; the
        // phone number is left unvalidated.
        register(context);
        SafetureApplication app = (SafetureApplication) context;
        ServerHelper helper = new ServerHelper(app.getLogger(), app.getServerProxy());
        await(helper.getRegionInfo(context));
        await(helper.getSMSGateway(context));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void settingsShowTheSubscriptionAndSwitchTheService() throws Exception {
        Activity main = mainScreen();
        navigate(main, R.id.settings);
        SettingsFragment settings = awaitFragment(main, R.id.frame, SettingsFragment.class);
        // Waits until the days-left row has been filled with "30 days".
        idleUntil(() -> "30 days".equals(String.valueOf(settings.findPreference("days_left_summary").getSummary())));
        assertEquals("+46701234567", settings.findPreference("subscription_summary").getSummary());
        settle();
        settle();

        tapPreference(settings, "service_enabled");
        // Tapping the switch clears the local flag at once; the server's receiverKeyIsActive turns
        // false later, so idleUntil repeats the status call until it does.
        assertFalse(PrefsUtil.getReceiverActive(main));
        idleUntil(() -> !await(((SafetureApplication) context).getServerProxy().getStatus()).optBoolean("receiverKeyIsActive"));
    }

    @Test
    public void registerPromptLeadsToTheRegistrationSms() {
        Activity main = mainScreenOfRegisteredDevice().get();
        // With no validated phone number, the main frame shows the register prompt.
        awaitFragment(main, R.id.frame, RegisterPhoneNrFragment.class);
        click(main, R.id.register_phone_nr_button);
        SettingsFragment settings = awaitFragment(main, R.id.frame, SettingsFragment.class);

        tapPreference(settings, "send_registration_sms");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The first text of the shown dialog is "Register".
        assertEquals("Register", awaitDialog().get(0));
        ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(1000);
        // deliverSms hands the sent registration SMS on; the dialog must then read "Registered",
        // and no failure dialog may have been shown.
        deliverSms();
        idleUntil(() -> awaitDialog().get(0).equals("Registered"));
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d.getWindow().getDecorView()).contains("Registration failed")));
    }

    @Test
    public void extendPromptOpensTheBillingScreenOnce() throws Exception {
        ActivityController<MainActivity> controller = mainScreenOfRegisteredDevice();
        // Validating the number and refreshing the days left and the status put the device in the
        // state where the alerts item shows the extend prompt.
        registrationSmsFrom(context, "+46701234567");
        await(((SafetureApplication) context).getServerProxy().getDaysLeft());
        await(((SafetureApplication) context).getServerProxy().getStatus());
        MainActivity main = controller.get();
        navigate(main, R.id.incidents);
        awaitFragment(main, R.id.frame, ExtendSubFragment.class);

        click(main, R.id.extend_sub_button);
        awaitFragment(main, R.id.frame, SettingsFragment.class);
        // Extending opens settings and starts the billing activity.
        assertEquals(BillingActivity.class, nextStarted(main));

        // A full pause-to-resume cycle must not start the billing activity again, which is what
        // the "once" of the test means.
        controller.pause().stop().restart().start().resume();
        runFor(1000);
        assertNull(shadowOf(main).getNextStartedActivity());
        // The state-changed broadcast is sent last; nothing is asserted after it, so handling it
        // only has to complete without throwing.
        android.support.v4.content.LocalBroadcastManager.getInstance(main)
                .sendBroadcast(new android.content.Intent("com.mellator.common.STATE_CHANGED"));
        runFor(100);
    }
}
