/*
 * Walks the application state through the stored registration steps, setting one preference at a
 * time and reading the state after each; every step builds on the ones before it, so their order
 * matters.
 */
package com.mellator.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.mellator.AppTest;
import com.mellator.common.ApplicationState.State;
import com.mellator.common.model.Receiver;
import com.mellator.common.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private State state() {
        return ((SafetureApplication) context).getApplicationState().state();
    }

    @Test
    public void stateFollowsTheStoredRegistration() {
        assertEquals(State.INSTALLED, state());
        // A receiver built with "0" still leaves the state at INSTALLED; only "100001" below moves
        // it on to NON_REGISTERED.
        PrefsUtil.setReceiver(context, new Receiver("0", "seed"));
        assertEquals(State.INSTALLED, state());

        PrefsUtil.setReceiver(context, new Receiver("100001", "seed"));
        assertEquals(State.NON_REGISTERED, state());
        PrefsUtil.setInitialSmsSent(context, true);
        assertEquals(State.REGISTRATION_PENDING, state());

        // A valid phone number alone does not end the pending registration; the initial SMS marked
        // as received does.
        PrefsUtil.setPhoneNumberValid(context, true);
        assertEquals(State.REGISTRATION_PENDING, state());
        PrefsUtil.setInitialSmsReceived(context, true);
        assertEquals(State.REGISTERED_TRIAL, state());

        // 86400000 ms is one day, so the purchase runs until tomorrow and counts as paid; an
        // expiry one second past gives OUT_OF_SUBSCRIPTION.
        PrefsUtil.setInAppPurchaseExpiry(context, new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(State.REGISTERED_PAID, state());
        PrefsUtil.setInAppPurchaseExpiry(context, new Date(System.currentTimeMillis() - 1000));
        assertEquals(State.OUT_OF_SUBSCRIPTION, state());
    }
}
