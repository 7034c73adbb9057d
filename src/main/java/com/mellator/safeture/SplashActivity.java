/*
 * Launch screen that stores the device's country and then sends the user to either the main screen
 * or registration, finishing itself either way. A non-registered state goes straight to
 * registration. Otherwise it asks the server proxy for days left; on success it requests region
 * info and, whatever comes of that, rereads the state, sending out-of-subscription and REGISTERED
 * users to registration and every other state to the main screen. If the days-left request fails,
 * only the paid and trial states reach the main screen.
 */
package com.mellator.safeture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Country;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.server.ServerHelper;
import com.mellator.safeture.ui.registration.RegistrationActivity;

import java.util.Locale;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    private final static String TAG = "SplashActivity";
    private SafetureApplication sa;
    private ServerProxy sp;
    private ServerHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Create managed server proxy instance
        Log.i(TAG, "Creating server proxy");

        sa = (SafetureApplication) getApplicationContext();
        sp = sa.getServerProxy();
        helper = new ServerHelper(sa.getLogger(), sp);

        // Snapshot of the state before any server call; the routing callbacks below read it again.
        ApplicationState.State state = sa.getApplicationState().state();
        Log.d(TAG, " State : " + state.toString());

        // Called on every launch for its side effect of storing the country; the returned value is
        // not used here.
        getCurrentCountry();

        if (state != ApplicationState.State.NON_REGISTERED) {
            // The done branch routes only after the region-info request ends, while the fail
            // branch routes straight away.
            sp.getDaysLeft().done(new DoneCallback<Integer>() {
                @Override
                public void onDone(Integer result) {
                    helper.getRegionInfo(getApplicationContext()).always(new AlwaysCallback<JSONObject, Throwable>() {
                        @Override
                        public void onAlways(Promise.State promiseState, JSONObject result, Throwable rejected) {
                            // Routing goes on whether or not the region info came. The state is
                            // reread because the server calls above may have changed it.
                            ApplicationState.State newState = sa.getApplicationState().state();
                            Log.d(TAG, "onDone " + newState.toString());
                            // Plain REGISTERED goes to registration here, while paid and trial
                            // states go to the main screen.
                            if (newState == ApplicationState.State.OUT_OF_SUBSCRIPTION || newState == ApplicationState.State.REGISTERED) {
                                moveToRegistrationActivity();
                            } else {
                                moveToMainActivity();
                            }
                        }
                    });
                }
            })
            .fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    // Without server data, only states already known as paid or trial reach the
                    // main screen; REGISTERED, OUT_OF_SUBSCRIPTION and any other state go to
                    // registration.
                    ApplicationState.State oldState = sa.getApplicationState().state();

                    if (oldState != ApplicationState.State.REGISTERED_PAID && oldState != ApplicationState.State.REGISTERED_TRIAL) {
                        moveToRegistrationActivity();
                    } else {
                        moveToMainActivity();
                    }
                }
            });
        } else {
            moveToRegistrationActivity();
        }
    }

    private void init() {
        if (!PrefsUtil.getInitialized(this)) {
        }
    }

    private Country getCurrentCountry() {
        // Phone status is built fresh from the device; its network MCC and ISO code make up the
        // country.
        PhoneStatus phoneStatus = PhoneStatus.createAndInitialize(this, false);

        // Set default reporting accuracy
        PrefsUtil.setLocationReportingAccuracy(this, PrefsUtil.getLocationReportingAccuracy(this));

        // Set default country to the current country
        Country country;
        // An empty network ISO code falls back to the default locale's country, so a device set to
        // en_US gets US together with the network MCC.
        if (phoneStatus.getNetIsoCode().length() == 0) {
            country = new Country(phoneStatus.getNetMcc(), Locale.getDefault().getCountry());
        } else {
            country = new Country(phoneStatus.getNetMcc(), phoneStatus.getNetIsoCode());
        }
        // The country and the custom country are both overwritten with the same value on every
        // launch.
        PrefsUtil.setCountry(this, country);
        PrefsUtil.setCustomCountry(this, country);
        return country;
    }

    private void sendCountryChanged() {
        Intent intent = new Intent("com.mellator.common.REGION_CHANGED");
        intent.putExtra("com.mellator.common.EXTRA_REGION_KEY", PrefsUtil.getCountry(this).getIsoCode()); // Put copied data as extra so receiver get a snapshot
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void moveToMainActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        // finish removes the splash screen, so Back from the next screen does not return to it.
        finish();
    }

    protected void moveToRegistrationActivity() {
        Intent i = new Intent(this, RegistrationActivity.class);
        startActivity(i);
        // Same pattern as moveToMainActivity: start the next screen, then finish the splash
        // screen.
        finish();
    }

    private void showInternetInfo() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Internet connection required");
        alertDialogBuilder.setMessage("Please make sure you have a working Internet connection. If you're abroad you might need to enable data roaming in Network settings");
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });

        alertDialogBuilder.setCancelable(false);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
