/*
 * Preference screen with the service switch, the subscription and phone number summaries, the days
 * left in the purchase period and a button that sends a registration SMS. onCreate loads the
 * preference XML, binds the preferences by key, fills their summaries and builds a receiver for
 * the state-changed broadcast, which is registered in onStart and unregistered in onStop. The SMS
 * button sends a message, shows a progress dialog and starts polling the application state; the
 * receiver later dismisses that dialog and shows the outcome. onResume acts on the navigateTo
 * argument and asks the server proxy for days left and then status before refreshing the
 * summaries.
 */
package com.mellator.safeture;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.sms.PhoneStatusMessage;
import com.mellator.common.sms.SmsSender;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.app.ConsumerApplication;
import com.google.code.microlog4android.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jdeferred.DoneCallback;
import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragment {
    private SwitchPreference serviceEnabled;
    private PreferenceScreen subscription;
    private EditTextPreference phoneNumber;
    private PreferenceScreen daysLeft;
    private Preference sendRegistrationSMS;
    private ConsumerApplication ca;
    private Logger log;
    private BroadcastReceiver receiver;
    private boolean isRegistered;
    /**
     * Shown while the state poll runs after the SMS is sent, and dismissed and cleared by the
     * receiver on either outcome.
     */
    private ProgressDialog progressDialog;

    /**
     * Read from the fragment arguments under the navigateTo key in onResume; EXTEND is reset to
     * NONE after it is used.
     */
    public enum NavigateTo {
        REGISTER,
        EXTEND,
        NONE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Settings");
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ca and log are set before super.onCreate so they are ready for bindUI and updateUI
        // below.
        ca = (ConsumerApplication) getActivity().getApplicationContext();
        log = ca.getLogger();
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before bindUI looks them up by key, and bindUI must run
        // before updateUI, which writes to the bound fields.
        addPreferencesFromResource(R.layout.fragment_settings);
        bindUI();
        updateUI();

        // Created once here, then registered in onStart and unregistered in onStop, so broadcasts
        // are only handled while the fragment is started.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read before updateUI and used below to choose which success dialog, if any, to
                // show.
                ApplicationState.State state = ca.getApplicationState().getCurrentState();
                updateUI();

                // The extra key is prefixed with the package name. Only the poll's outcome carries
                // it; a plain state change only updates the screen.
                if (!intent.hasExtra(context.getPackageName() + ".success")) {
                    return;
                }
                if (intent.getBooleanExtra(context.getPackageName() + ".success", false)) {
                    // The progress dialog is dismissed and cleared on both the success and the
                    // failure path.
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = null;

                    // On a build whose package name contains this marker, success shows an
                    // unsubscribed dialog; OK clears the initial-SMS flag and closes the activity.
                    if (getContext().getPackageName().contains("omantel")) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Unsubscribed")
                                .setMessage("You are now unsubscribed. The application will close.")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        PrefsUtil.setInitialSmsSent(getContext(), false);
                                        getActivity().finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else if (state == ApplicationState.State.REGISTERED_PAID || state == ApplicationState.State.REGISTERED_TRIAL || state == ApplicationState.State.OUT_OF_SUBSCRIPTION) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.settings_send_sms_received_title)
                                .setMessage(R.string.settings_send_sms_received_message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Goes back only when the back stack has entries, so a
                                        // back press is not used to close the activity when this
                                        // fragment is not on the back stack.
                                        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() != 0) {
                                            if (getActivity() != null)
                                                getActivity().onBackPressed();
                                        }
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } else {
                    if (progressDialog != null)
                        progressDialog.dismiss();
                    progressDialog = null;

                    // A false success extra shows the registration-failed dialog, whose OK follows
                    // the same back-stack rule as above.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.settings_registration_failed_title)
                            .setMessage(R.string.settings_registration_failed)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() != 0) {
                                        if (getActivity() != null)
                                            getActivity().onBackPressed();
                                    }
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes once before registering, so the screen is current even if no broadcast
        // arrives.
        updateUI();
        // Listens for the local state-changed action; only broadcasts sent through this app's
        // LocalBroadcastManager reach it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("com.mellator.common.STATE_CHANGED"));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Navigate according to the "navigateTo" argument
        NavigateTo navigateTo = (NavigateTo) getArguments().get("navigateTo");
        // The navigateTo argument is required: switching on a null enum throws
        // NullPointerException.
        switch (navigateTo) {
            case REGISTER:
                // REGISTER opens the subscription screen and leaves the argument unchanged, so
                // each later resume opens it again.
                setPreferenceScreen(subscription);
                break;
            case EXTEND:
                Intent in = new Intent(getActivity().getApplicationContext(), BillingActivity.class);
                startActivity(in);

                // Reset so that returning from BillingActivity resumes here without opening it
                // again.
                getArguments().putSerializable("navigateTo", NavigateTo.NONE);
                break;
            default:
                break;
        }

        isRegistered = (ca.getApplicationState().state() != ApplicationState.State.NON_REGISTERED);
        // The status request runs only after the days-left request succeeds, and updateUI runs
        // once status is done; by then the fragment may be detached, which updateUI checks.
        ca.getServerProxy().getDaysLeft().done(new DoneCallback<Integer>() {
            @Override
            public void onDone(Integer result) {
                ca.getServerProxy().getStatus().done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject result) {
                        updateUI();
                    }
                });
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    private void updateUI() {
        // Skips all work when the fragment is not attached, since getContext and getResources
        // below need a host activity.
        if (this.isAdded()) {
            ApplicationState.State state = ca.getApplicationState().getCurrentState();

            // Any state whose value is at least REGISTERED's counts as registered; the stored
            // number gets a leading plus, so 4612 is shown as +4612.
            if (state.value() >= ApplicationState.State.REGISTERED.value()) {
                String presentationPhoneNumber = String.format("+%s", PrefsUtil.getPhoneNumber(ca));
                subscription.setSummary(presentationPhoneNumber);
                phoneNumber.setSummary(presentationPhoneNumber);

                // The days-left row is filled only when the package name lacks the marker checked
                // elsewhere in this class.
                if (!getContext().getPackageName().contains("omantel")) {
                    long nbrDaysLeft = 0;

                    Date endDate = PrefsUtil.getInAppPurchaseExpiry(ca);
                    Date nowDate = new Date();
                    if (endDate != null) {
                        // toDays truncates, so 36 hours left gives 1 and 20 hours gives 0; a
                        // missing end date leaves the count at 0.
                        nbrDaysLeft = TimeUnit.MILLISECONDS.toDays(endDate.getTime() - nowDate.getTime());
                    }

                    // Zero or less shows the expired text; otherwise one is added before display,
                    // so 36 hours left gives toDays 1 and shows 2 days.
                    if (nbrDaysLeft <= 0) {
                        daysLeft.setSummary(R.string.settings_expired);
                    } else {
                        nbrDaysLeft += 1;
                        daysLeft.setSummary(String.format("%d %s", nbrDaysLeft, getResources().getString(nbrDaysLeft > 1 ? R.string.settings_days : R.string.settings_day)));
                    }

                    daysLeft.setEnabled(true);
                }
            } else if (state == ApplicationState.State.REGISTRATION_PENDING) {
                subscription.setSummary(R.string.settings_registration_pending);
                phoneNumber.setSummary(R.string.settings_registration_pending);
            } else {
                subscription.setSummary(R.string.settings_unregistered);
                phoneNumber.setSummary(R.string.settings_unregistered);
            }

            // The switch mirrors the stored receiver flag on every refresh.
            serviceEnabled.setChecked(PrefsUtil.getReceiverActive(ca));
        }
    }

    private void bindUI() {
        // Each key must match one in the preference XML, and each cast requires that preference to
        // have that type there.
        serviceEnabled = (SwitchPreference) findPreference("service_enabled");
        serviceEnabled.setOnPreferenceChangeListener(serviceEnabledPreferenceChangeListener);
        subscription = (PreferenceScreen) findPreference("subscription_summary");

        phoneNumber = (EditTextPreference) findPreference("phone_number");

        sendRegistrationSMS = findPreference("send_registration_sms");

        daysLeft = (PreferenceScreen) findPreference("days_left_summary");

        sendRegistrationSMS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.settings_send_sms_title)
                        .setMessage(R.string.settings_send_sms_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String smsMessage;

                                // On the marked build the message is a fixed unsubscribe keyword;
                                // otherwise it is built from a freshly initialised phone status.
                                if (getContext().getPackageName().contains("omantel")) {
                                    smsMessage = "UNSUB";
                                } else {
                                    PhoneStatusMessage message = new PhoneStatusMessage(ca, PhoneStatus.createAndInitialize(ca, false));
                                    smsMessage = message.getSmsString();
                                }

                                SmsSender sender = new SmsSender(ca);
                                // Only a successful send marks the initial SMS as sent, shows the
                                // progress dialog and starts polling toward REGISTERED_TRIAL; the
                                // receiver dismisses the dialog when a broadcast with the success
                                // extra arrives.
                                if (sender.send(smsMessage)) {
                                    PrefsUtil.setInitialSmsSent(ca, true);
                                    progressDialog = ProgressDialog.show(getActivity(), null, "Contacting Server");
                                    log.error("!! Start polling for new state");
                                    ca.getApplicationState().pollForNewState(ApplicationState.State.REGISTERED_TRIAL);
                                } else {
                                    // A failed send is only logged: no dialog is shown and no poll
                                    // starts.
                                    log.error("Failed to send SMS");
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    /**
     * A field initializer, so it exists before bindUI attaches it. It stores the new switch value,
     * reports it to the server as 1 or 0, and returns true so the switch keeps the new value.
     */
    private Preference.OnPreferenceChangeListener serviceEnabledPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // A SwitchPreference passes its new state as a Boolean.
            Boolean nVal = (Boolean) newValue;
            PrefsUtil.setReceiverActive(getActivity(), nVal);
            SafetureApplication sa = (SafetureApplication) getActivity().getApplicationContext();
            ServerProxy sp = sa.getServerProxy();
            sp.setServiceEnabled((nVal) ? 1 : 0);
            return true;
        }
    };

}
