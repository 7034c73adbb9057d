/*
 * Offers two ways to register: send an SMS built from the phone's status, or go on to type a phone
 * number. Sending disables the controls, builds a PhoneStatusMessage from a PhoneStatus, and sends
 * it with SmsSender. If the send succeeds, the application state is asked to poll for
 * REGISTERED_TRIAL. The poll's outcome arrives as a STATE_CHANGED local broadcast. On success it
 * opens PurchaseFragment tagged "PURCHASE", MainActivity or TrialFragment, depending on the state.
 * On failure it shows a dialog and re-enables the controls. The receiver is registered in onCreate
 * and removed in onDestroy.
 */
package com.mellator.safeture.ui.registration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.sms.PhoneStatusMessage;
import com.mellator.common.sms.SmsSender;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;

public class SendSMSFragment extends Fragment
{

    private static final String TAG = "SendSMS";
    private TextView sendSms;
    private TextView sendPhoneNumber;
    private ContentLoadingProgressBar progress;
    /**
     * The application object gives the receiver and the click handlers the state, and is the
     * context for building and sending the SMS.
     */
    private SafetureApplication sa;
    private BroadcastReceiver receiver;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {

        super.onCreate (savedInstanceState);
        sa = (SafetureApplication) getActivity ().getApplicationContext ();

        // A plain state change (no "<package>.success" extra) is ignored. A poll's outcome with a
        // false extra shows a failure dialog and re-enables the controls. A true one branches on
        // the current state.
        receiver = new BroadcastReceiver ()
        {

            @Override
            public void onReceive (Context context, Intent intent)
            {

                // Only the poll's outcome carries the extra; a plain state change is not one.
                if (!intent.hasExtra (context.getPackageName () + ".success")) {
                    return;
                }
                // Read when the broadcast arrives, so the navigation matches the state the poll
                // left behind.
                ApplicationState.State state = sa.getApplicationState ().getCurrentState ();
                Fragment newFragment = null;

                // The spinner is hidden for every poll outcome, before any branch runs.
                progress.setVisibility (View.INVISIBLE);

                boolean success = intent.getBooleanExtra (context.getPackageName () + ".success", false);

                if (success)
                {

                    if (state == ApplicationState.State.OUT_OF_SUBSCRIPTION)
                    {

                        newFragment = new PurchaseFragment ();

                        FragmentTransaction transaction = getActivity ().getSupportFragmentManager ().beginTransaction ();
                        // Tagged "PURCHASE" so RegistrationActivity can forward billing results to
                        // this fragment.
                        transaction.replace (R.id.registrationFrame, newFragment, "PURCHASE").setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit ();

                        Log.i (TAG, "Out of subscription");
                    }
                    else if (state == ApplicationState.State.REGISTERED_PAID)
                    {

                        // A paid registration opens MainActivity and finish() closes the
                        // registration activity, so Back does not return here.
                        Intent i = new Intent (getActivity (), MainActivity.class);
                        startActivity (i);
                        getActivity ().finish ();

                    }
                    else if (state == ApplicationState.State.REGISTERED_TRIAL)
                    {

                        newFragment = new TrialFragment ();
                        FragmentTransaction transaction = getActivity ().getSupportFragmentManager ().beginTransaction ();
                        // The trial screen replaces this one with no back stack entry.
                        transaction.replace (R.id.registrationFrame, newFragment).setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.commit ();

                    }
                }
                else
                {

                    // Shown when the extra is present but false.
                    new AlertDialog.Builder (getActivity ())
                            .setTitle (R.string.settings_registration_failed_title)
                            .setMessage (R.string.settings_registration_failed)
                            .setIcon (android.R.drawable.ic_dialog_alert)
                            .setPositiveButton (android.R.string.ok, null)
                            .show ();

                    // Shows the buttons again so the user can retry or switch to entering a
                    // number.
                    enableControls ();

                }
            }
        };

        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(receiver,
                        new IntentFilter("com.mellator.common.STATE_CHANGED"));

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate (R.layout.fragment_send_sms, container, false);

        // The view references are kept for enableControls and disableControls, which toggle them
        // together.
        sendSms = (TextView) rootView.findViewById (R.id.send_sms);
        sendPhoneNumber = (TextView) rootView.findViewById (R.id.send_phone_number);
        progress = (ContentLoadingProgressBar) rootView.findViewById (R.id.progress);

        sendSms.setOnClickListener (new View.OnClickListener ()
        {

            @Override
            public void onClick (View v)
            {

                // Runs before the send, so both buttons are hidden and Back is blocked while the
                // SMS goes out and the poll runs.
                disableControls ();
                PhoneStatus phoneStatus = PhoneStatus.createAndInitialize (sa, false);
                PhoneStatusMessage statusMessage = new PhoneStatusMessage (sa, phoneStatus);
                SmsSender sender = new SmsSender (sa);

                // The poll starts only when send reports true. The result then reaches the
                // receiver as a broadcast rather than returning here.
                if (sender.send (statusMessage.getSmsString ()))
                {

                    ApplicationState appState = sa.getApplicationState ();
                    appState.pollForNewState (ApplicationState.State.REGISTERED_TRIAL);

                }
                else
                {

                    Log.e (TAG, "Unable to send SMS");
                    // A failed send is only logged, then the controls return, with no dialog.
                    enableControls ();

                }
            }
        });


        sendPhoneNumber.setOnClickListener (new View.OnClickListener ()
        {

            @Override
            public void onClick (View v)
            {

                // The back stack entry lets Back return here from the phone number screen.
                getActivity ().getSupportFragmentManager ().beginTransaction ()
                        .replace (R.id.registrationFrame, new SendPhoneNumberFragment ())
                        .setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack ("SendPhoneNumber")
                        .commitAllowingStateLoss ();

            }
        });

        // Each new view starts with both buttons shown, the spinner hidden and Back enabled.
        enableControls ();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no broadcast reaches the receiver after the
        // fragment is destroyed.
        LocalBroadcastManager.getInstance(getContext()).
                unregisterReceiver(receiver);
    }

    /**
     * The cast requires the host to be RegistrationActivity. Back is allowed again and both
     * options are shown.
     */
    private void enableControls ()
    {

        ((RegistrationActivity) getActivity ()).setBackPressEnabled (true);

        sendSms.setVisibility (View.VISIBLE);
        sendPhoneNumber.setVisibility (View.VISIBLE);
        progress.setVisibility (View.GONE);

    }

    /**
     * Hides both options behind the spinner and blocks Back until the receiver or a failed send
     * re-enables them.
     */
    private void disableControls ()
    {

        ((RegistrationActivity) getActivity ()).setBackPressEnabled (false);

        sendSms.setVisibility (View.GONE);
        sendPhoneNumber.setVisibility (View.GONE);
        progress.setVisibility (View.VISIBLE);

    }


}
