/*
 * Starts the app on a fresh install and checks that the registration activity opens and shows the
 * welcome fragment in its registration frame.
 */
package com.mellator.safeture;

import static com.mellator.TestSupport.awaitFragment;
import static com.mellator.TestSupport.launch;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mellator.AppTest;
import com.mellator.safeture.ui.registration.RegistrationActivity;
import com.mellator.safeture.ui.registration.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends AppTest {

    @Test
    public void freshInstallStartsOnTheWelcomeScreen() {
        // launch returns the activity the app opened first.
        Activity shown = launch();
        assertTrue(shown instanceof RegistrationActivity);
        awaitFragment(shown, R.id.registrationFrame, WelcomeFragment.class);
    }
}
