/*
 * Checks routing across the registration states in order: registered, SMS sent, SMS received with
 * no paid time, and paid. At each state it checks which activity the splash starts next and which
 * fragment a new RegistrationActivity shows. The state lives in the application's preferences and
 * in GwsServer, so each step of the first test builds on the previous one. The second test checks
 * that routing still completes when held server calls are answered and the server then stops, or
 * when the screen is stopped while a call is pending.
 */
package com.mellator.safeture.ui.registration;

import static com.mellator.TestSupport.answer;
import static com.mellator.TestSupport.await;
import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.click;
import static com.mellator.TestSupport.holdServerCalls;
import static com.mellator.TestSupport.nextStarted;
import static com.mellator.TestSupport.register;
import static com.mellator.TestSupport.registrationSmsFrom;
import static com.mellator.TestSupport.registerPaid;
import static com.mellator.TestSupport.runFor;
import static com.mellator.TestSupport.server;
import static com.mellator.TestSupport.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.mellator.AppTest;
import com.mellator.common.SafetureApplication;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;

import gwsstub.GwsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

/** Where the splash screen and the registration screen lead, by the registration's state. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest extends AppTest {

    /**
     * This is the application context that PrefsUtil writes to, and it is cast to
     * SafetureApplication to reach the server proxy.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static Activity registration() {
        // Each call builds a new activity through setup(), so it reads the state exactly as stored
        // by the steps before it.
        return Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    }

    @Test
    public void screensFollowTheRegistrationState() throws Exception {
        register(context);
        assertEquals(RegistrationActivity.class, nextStarted(splash()));
        awaitFragment(registration(), R.id.registrationFrame, WelcomeFragment.class);

        // The gateway JSON has the same shape that GwsServer.receiveSms checks: a "default" number
        // and an "mcc" map, which is empty here.
        PrefsUtil.setSmsGateway(context, "{\"default\":\"+46700000100\",\"mcc\":{}}");
        PrefsUtil.setInitialSmsSent(context, true);
        Activity pending = registration();
        awaitFragment(pending, R.id.registrationFrame, SendSMSFragment.class);
        click(pending, R.id.send_sms);
        pending.onBackPressed();
        // Pressing back after sending the SMS does not finish the activity.
        assertFalse(pending.isFinishing());

        registrationSmsFrom(context, "+46701234567");
        // Waiting on getStatus means the next splash routes by the state the server now reports.
        await(((SafetureApplication) context).getServerProxy().getStatus());
        assertEquals(RegistrationActivity.class, nextStarted(splash()));
        Activity expired = registration();
        // Registration leaves no paid days, so after the SMS the registration screen opens on the
        // purchase fragment.
        awaitFragment(expired, R.id.registrationFrame, PurchaseFragment.class);
        assertNotNull(((RegistrationActivity) expired).getSupportFragmentManager().findFragmentByTag("PURCHASE"));

        registerPaid(context);
        assertEquals(MainActivity.class, nextStarted(splash()));
    }

    @Test
    public void routingGoesOnWhenTheRegionInfoFailsOrTheScreenIsLeft() {
        registerPaid(context);
        CountDownLatch held = holdServerCalls();
        Activity splash = splash();
        // The held calls are answered and only then is the server stopped. Any later call fails,
        // yet the paid install must still reach MainActivity.
        answer(held);
        GwsServer.stop();
        try {
            assertEquals(MainActivity.class, nextStarted(splash));
        } finally {
            server();
        }

        held = holdServerCalls();
        ActivityController<RegistrationActivity> left = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // The activity is paused, stopped and has its state saved while the call is held. The call
        // is answered while it is stopped, and after resuming it must show the welcome fragment.
        left.pause().stop().saveInstanceState(new Bundle());
        answer(held);
        runFor(100);
        left.start().resume();
        awaitFragment(left.get(), R.id.registrationFrame, WelcomeFragment.class);
    }
}
