/*
 * Drives the registration screens the way a user would and checks three things: which fragment
 * ends up in R.id.registrationFrame, what a dialog says, and what PrefsUtil holds afterward. Most
 * tests start from registeredOnSmsScreen, which leaves a freshly launched install on
 * SendSMSFragment. Tests that call GwsServer.stop() run server() in a finally block even when an
 * assertion fails, because stop() drops the process's only instance.
 */
package com.mellator.safeture.ui.registration;

import static com.mellator.TestSupport.click;
import static com.mellator.TestSupport.deliverSms;
import static com.mellator.TestSupport.dialogTexts;
import static com.mellator.TestSupport.awaitDialog;
import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.launch;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.server;
import static com.mellator.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.mellator.AppTest;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;

import gwsstub.GwsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The registration jobs, driven like a user from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTest {

    /** Launches a fresh install and registers the device from the welcome screen. */
    static Activity registeredOnSmsScreen() {
        // The activity it returns is already showing SendSMSFragment, so callers go straight to
        // send_sms or send_phone_number.
        Activity activity = launch();
        awaitFragment(activity, R.id.registrationFrame, WelcomeFragment.class);
        click(activity, R.id.register);
        awaitFragment(activity, R.id.registrationFrame, SendSMSFragment.class);
        return activity;
    }

    @Test
    public void welcomeShowsTheTermsThenRegistersTheDevice() {
        Activity activity = launch();
        awaitFragment(activity, R.id.registrationFrame, WelcomeFragment.class);
        click(activity, R.id.terms_of_use);
        awaitFragment(activity, R.id.registrationFrame, TermsAndConditionsFragment.class);
        // The terms view's first text is expected to open with the heading "Terms of use".
        assertTrue(texts(activity.findViewById(R.id.terms_of_use_text)).get(0).startsWith("Terms of use"));
        click(activity, R.id.done);

        click(activity, R.id.register);
        awaitFragment(activity, R.id.registrationFrame, SendSMSFragment.class);
        // A successful registration stores a receiver key, an SMS gateway object that has a
        // "default" entry, and the initialized flag.
        assertNotNull(PrefsUtil.getReceiverKey(activity));
        assertTrue(PrefsUtil.getSmsGateway(activity).has("default"));
        assertTrue(PrefsUtil.getInitialized(activity));
    }

    @Test
    public void registeringWithoutTheServerShowsCouldNotConnect() {
        Activity activity = launch();
        awaitFragment(activity, R.id.registrationFrame, WelcomeFragment.class);
        // The server is stopped before the register tap, so that tap's request cannot connect and
        // the "Could not connect" dialog is expected.
        GwsServer.stop();
        try {
            click(activity, R.id.register);
            assertEquals("Could not connect", awaitDialog().get(0));
        } finally {
            server();
        }
    }

    @Test
    public void registrationSmsLeadsToThePurchaseScreenWhenNoTimeIsPaid() {
        Activity activity = registeredOnSmsScreen();
        click(activity, R.id.send_sms);
        // The purchase screen follows because GwsServer.register sets expiry to the registration
        // time. getDaysLeft then gives (expiry - now + DAY - 1) / DAY, which is 0 for any elapsed
        // time from 0 up to a day.
        assertTrue(deliverSms());
        awaitFragment(activity, R.id.registrationFrame, PurchaseFragment.class);
        assertNotNull(((RegistrationActivity) activity).getSupportFragmentManager().findFragmentByTag("PURCHASE"));
        assertTrue(dialogTexts().isEmpty());
    }

    @Test
    public void registrationSmsThatNeverArrivesFails() {
        Activity activity = registeredOnSmsScreen();
        // No deliverSms call is made, so the registration SMS never reaches the gateway. The
        // failure dialog is expected, and the send button stays shown so the user can try again.
        click(activity, R.id.send_sms);
        assertEquals("Registration failed", awaitDialog().get(0));
        assertTrue(activity.findViewById(R.id.send_sms).isShown());
    }

    @Test
    public void phoneNumberIsValidatedThenItsCodeRegisters() {
        Activity activity = registeredOnSmsScreen();
        click(activity, R.id.send_phone_number);
        awaitFragment(activity, R.id.registrationFrame, SendPhoneNumberFragment.class);
        EditText number = activity.findViewById(R.id.phone_number);

        // The outbox size is recorded first, so the next check can show that the rejected number
        // sent no code.
        int sent = server().outbox().size();
        number.setText("+4612");
        // "+4612" is too short to be valid. Index 2 of getCompoundDrawables is the right-hand
        // drawable, which is set while the number is invalid and cleared once it is valid.
        assertNotNull(number.getCompoundDrawables()[2]);
        click(activity, R.id.send_phone_number);
        // After 2000 ms the field is still enabled and the outbox has not grown, so no
        // verification code went out.
        runFor(2000);
        assertTrue(activity.findViewById(R.id.phone_number).isEnabled());
        assertEquals(sent, server().outbox().size());

        number.setText("16502530000");
        // The field adds a leading "+" to a number typed without one.
        assertEquals("+16502530000", number.getText().toString());
        assertNull(number.getCompoundDrawables()[2]);
        click(activity, R.id.send_phone_number);
        awaitFragment(activity, R.id.registrationFrame, ValidatePhoneNumberFragment.class);
        List<GwsServer.Sms> outbox = server().outbox();
        // The number is 11 digits, which is within setPhoneNumber's 7 to 15 digit range, so the
        // server sends the code to "+" followed by those digits.
        assertEquals("+16502530000", outbox.get(outbox.size() - 1).to);
        // The SMS reads "Your verification code is " followed by eight digits, so removing every
        // non-digit leaves just the code.
        String code = outbox.get(outbox.size() - 1).text.replaceAll("[^0-9]", "");

        EditText codeField = activity.findViewById(R.id.code);
        // Whichever 8-digit code is chosen here, it is guaranteed to differ from the real one.
        codeField.setText("00000000".equals(code) ? "11111111" : "00000000");
        click(activity, R.id.validate);
        assertEquals("Validation Failed", awaitDialog().get(0));
        ShadowDialog.getLatestDialog().dismiss();

        codeField.setText(code);
        click(activity, R.id.validate);
        awaitFragment(activity, R.id.registrationFrame, PurchaseFragment.class);
        // The number is stored without the "+".
        assertEquals("16502530000", PrefsUtil.getPhoneNumber(activity));
    }

    @Test
    public void trialLeadsOnToTheMainScreen() {
        Activity activity = registeredOnSmsScreen();
        // These steps set the phone-number-valid and SMS-received flags, then broadcast
        // STATE_CHANGED with "<package>.success" set to true. With that state the trial screen is
        // expected.
        PrefsUtil.setPhoneNumberValid(activity, true);
        PrefsUtil.setInitialSmsReceived(activity, true);
        Intent pollDone = new Intent("com.mellator.common.STATE_CHANGED").putExtra(activity.getPackageName() + ".success", true);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(pollDone);
        awaitFragment(activity, R.id.registrationFrame, TrialFragment.class);

        click(activity, R.id.trial_continue);
        runFor(100);
        // Continuing from the trial screen starts MainActivity and finishes the registration
        // activity.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
