/*
 * Hosts the registration screens in R.id.registrationFrame and chooses the first one from the
 * application state. For any state other than NON_REGISTERED, it asks the server proxy for the
 * days left. When that request settles, whether resolved or rejected, it re-reads the state and
 * shows PurchaseFragment (tagged "PURCHASE"), SendSMSFragment or WelcomeFragment. Activity results
 * are forwarded to the fragment tagged "PURCHASE". Fragments block the Back key through
 * setBackPressEnabled while a request is running.
 */
package com.mellator.safeture.ui.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.server.ServerProxy;
import com.mellator.safeture.R;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public class RegistrationActivity extends AppCompatActivity
{

    private static final String TAG = "RegistrationActivity";

    public static FragmentManager fragmentManager;
    /**
     * Fragments set this to false while they wait on a request and back to true when they
     * re-enable their controls.
     */
    private boolean backPressEnabled = true;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {

        super.onCreate (savedInstanceState);

        setContentView (R.layout.activity_registration);

        final SafetureApplication sa = (SafetureApplication) getApplicationContext ();
        // Read once to decide whether the server must be asked before choosing a screen.
        final ApplicationState.State state = sa.getApplicationState ().state ();

        Log.d (TAG, " State: " + state.toString ());

        if (state != ApplicationState.State.NON_REGISTERED){

            ServerProxy sp = sa.getServerProxy();

            // always() runs on both resolve and reject, so a screen is shown even when the request
            // fails. The resolved day count is not used directly.
            sp.getDaysLeft ().always (new AlwaysCallback<Integer, Throwable>() {

                @Override
                public void onAlways (Promise.State state, Integer resolved, Throwable rejected) {

                    String tag = null;
                    Fragment newFragment;

                    // Read again after the request, so the choice reflects the state as it is once
                    // the request has settled.
                    ApplicationState.State newState = sa.getApplicationState ().state ();
                    Log.d (TAG, "always: " + newState.toString ());

                    if (newState == ApplicationState.State.OUT_OF_SUBSCRIPTION) {

                        newFragment = new PurchaseFragment ();
                        // The tag lets onActivityResult find this fragment later.
                        tag = "PURCHASE";

                    } else if (newState == ApplicationState.State.NON_REGISTERED || newState == ApplicationState.State.REGISTRATION_PENDING) {

                        // Both unregistered and pending registrations go to the SMS screen.
                        newFragment = new SendSMSFragment ();

                    } else {

                        Log.d (TAG, "Fallback");
                        // Any other state, such as REGISTERED_TRIAL or REGISTERED_PAID, lands on
                        // the welcome screen.
                        newFragment = new WelcomeFragment ();

                    }

                    FragmentTransaction transaction = getSupportFragmentManager ().beginTransaction ();
                    transaction.replace (R.id.registrationFrame, newFragment, tag);
                    // The request may settle after the activity has saved its state.
                    transaction.commitAllowingStateLoss ();
                }
            });

        } else {
            Log.d (TAG, "2 !!");
            // The state is known without a request, so the welcome screen is committed directly
            // during onCreate.
            FragmentTransaction transaction = getSupportFragmentManager ().beginTransaction ();
            transaction.replace (R.id.registrationFrame, new WelcomeFragment ());
            transaction.commit ();
        }

    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Finds the purchase screen only if it was added with the tag "PURCHASE", as done here and
        // in SendSMSFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("PURCHASE");

        if (fragment != null) {

            ((PurchaseFragment) fragment).onActivityResult(requestCode, resultCode, data);

        } else {

            Log.e(TAG, "could not find purchase fragment");

        }
    }

    @Override
    public void onBackPressed() {
        // When disabled, the Back key is ignored rather than passed on.
        if (backPressEnabled)
            super.onBackPressed();
    }

    public void setBackPressEnabled(boolean b) {
        backPressEnabled = b;
    }


}
