/*
 * Takes a phone number typed in international form, checks it with libphonenumber on every edit,
 * and sends a digits-only form to the server. The text watcher keeps valid and parsednumber in
 * step with the field and restyles the send button, and a tap sends only when valid is true.
 * sendPhoneNumber hides the keyboard and disables input and Back before calling setPhoneNumber. A
 * returnValue of 1, or one that can't be read, shows an error dialog. Any other value opens
 * ValidatePhoneNumberFragment on the back stack. A rejected request shows a connection dialog, and
 * controls are re-enabled on every outcome.
 */
package com.mellator.safeture.ui.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mellator.common.SafetureApplication;
import com.mellator.common.server.ServerProxy;
import com.mellator.safeture.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class SendPhoneNumberFragment extends Fragment
{

    private static final String TAG = "SendPhoneNumber";
    private EditText number;
    private TextView send;
    /**
     * True only when the field's current text parsed and passed isValidNumber. sendPhoneNumber is
     * guarded by it.
     */
    private boolean valid = false;
    PhoneNumberUtil util;

    /**
     * Raw pixel defaults, replaced in onCreateView by the same sizes converted from dp.
     */
    int horizontalPadding = 18;
    int verticalPadding = 3;
    /**
     * Holds the digits to send. It is empty whenever the last edit was not valid.
     */
    String parsednumber = "";
    private ServerProxy sp;
    private ContentLoadingProgressBar progress;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {

        super.onCreate (savedInstanceState);
        // The server proxy comes from the application object and is used by sendPhoneNumber.
        sp = ((SafetureApplication) getActivity ().getApplicationContext ()).getServerProxy ();

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate (R.layout.fragment_send_phone_number, container, false);

        // Setup padding in dp
        horizontalPadding = (int) (TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 18, getResources ().getDisplayMetrics ()) + 0.5f);
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 3dp is 4.5,
        // plus 0.5 is 5.0, which gives 5px instead of 4.
        verticalPadding = (int) (TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 3,  getResources ().getDisplayMetrics ()) + 0.5f);

        number = (EditText) rootView.findViewById (R.id.phone_number);
        send = (TextView) rootView.findViewById (R.id.send_phone_number);
        progress = (ContentLoadingProgressBar) rootView.findViewById (R.id.progress);

        number.addTextChangedListener (new TextWatcher ()
        {

            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged (CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged (Editable s)
            {

                // A leading '+' is forced because the number is parsed without a default region.
                // The inner setText runs this watcher again on the new text, which starts with '+'
                // and is validated there, so this call stops. The cursor is moved to the end because
                // setText resets it.
                if (s.length () > 0 && s.charAt (0) != '+') {

                    number.setText ("+" + s);
                    Selection.setSelection (number.getText (), number.getText ().length ());
                    return;
                }

                // valid is reset on every edit and set only after a parse and validity check pass.
                // The formatted result then drops '+', spaces and hyphens, so "+44 20 1234 5678" is
                // sent as "442012345678".
                valid = false;

                // A local instance is used here. The field util is not read by this watcher.
                PhoneNumberUtil util = PhoneNumberUtil.getInstance ();
                Phonenumber.PhoneNumber parsed = null;

                try
                {

                    // With a null region, parse only accepts numbers that start with '+', which
                    // the branch above ensures. Input it can't parse, including an empty field,
                    // throws and leaves valid false.
                    parsed = util.parse (s.toString (), null);

                    // Parsing alone does not make a number valid. It must also pass isValidNumber.
                    if (util.isValidNumber (parsed))
                    {
                        valid = true;
                    }

                }
                catch (NumberParseException e)
                {
                }

                // Get rid of all useless characters for sending to the server
                parsednumber = (valid) ? util.format (parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replace ("+", "").replace (" ", "").replace ("-", "") : "";

                // Shows the warning icon on the right side of the field while the number is
                // invalid, and removes it when the number becomes valid.
                number.setCompoundDrawablesWithIntrinsicBounds (0, 0, valid ? 0 : R.drawable.warning, 0);
                send.setBackgroundResource (valid ? R.drawable.rounded_corner : R.drawable.rounded_corner_faded);
                send.setTextColor (getResources ().getColor (valid ? R.color.safeture_green : R.color.safeture_green_faded));
                // Padding is set again after the background change, because setting a background
                // resource can replace the view's padding with the drawable's.
                send.setPadding (horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            }
        });

        send.setOnClickListener (new View.OnClickListener ()
        {

            @Override
            public void onClick (View v)
            {

                Log.d (TAG, "send.onClick");
                // A tap on an invalid number does nothing beyond the log line.
                if (valid) sendPhoneNumber ();

            }
        });

        // Each new view starts with input and Back enabled and the spinner hidden.
        enableControls ();

        return rootView;
    }

    /**
     * The cast requires the host to be RegistrationActivity, whose setBackPressEnabled lets Back
     * through again.
     */
    private void enableControls ()
    {

        ((RegistrationActivity) getActivity ()).setBackPressEnabled (true);

        number.setEnabled (true);
        send.setVisibility (View.VISIBLE);
        progress.setVisibility (View.GONE);

    }

    /**
     * Blocks Back and hides the send button behind the spinner until a request callback calls
     * enableControls.
     */
    private void disableControls ()
    {

        ((RegistrationActivity) getActivity ()).setBackPressEnabled (false);

        number.setEnabled (false);
        send.setVisibility (View.GONE);
        progress.setVisibility (View.VISIBLE);

    }

    private void sendPhoneNumber ()
    {
        Log.d (TAG, "sendPhoneNumber: " + parsednumber);

        // getView() is null when the view is gone, and then the keyboard step is skipped.
        View view = getView ();
        if (view != null)
        {
            number.clearFocus ();
            InputMethodManager imm = (InputMethodManager) getActivity ().getSystemService (Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow (view.getWindowToken (), 0);
        }
        
        // Disable controls
        disableControls ();

        sp.setPhoneNumber (parsednumber).done (new DoneCallback<JSONObject> ()
        {

            @Override
            public void onDone (JSONObject result)
            {

                Log.d (TAG, "sendPhoneNumber: DONE");

                // Starts at the failure value, so a missing or non-integer returnValue is treated
                // as a failure.
                int res = 1;

                try
                {
                    res = result.getInt ("returnValue");
                    Log.d (TAG, "sendPhoneNumber: DONE: " + res);
                }
                catch (JSONException e)
                {
                    e.printStackTrace ();
                }

                // Re-enabled before branching, so Back works again on both the failure dialog and
                // the success path.
                enableControls();
                
                // Only 1 counts as failure. Any other value, such as 0, moves on to validation.
                if (res == 1)
                {

                    Log.d (TAG, "sendPhoneNumber: DONE: FAILED");

                    new AlertDialog.Builder (getActivity ())
                            .setTitle (R.string.settings_registration_failed_title)
                            .setMessage ("Please check your phone number and try again.")
                            .setIcon (android.R.drawable.ic_dialog_alert)
                            .setPositiveButton (android.R.string.ok, null)
                            .show ();

                }
                else {

                    Log.d (TAG, "sendPhoneNumber: DONE: Validating...");

                    // The back stack entry lets Back return to this screen.
                    // commitAllowingStateLoss lets the commit go ahead even if the callback
                    // arrives after the activity saved its state.
                    getActivity ().getSupportFragmentManager ().beginTransaction ()
                            .replace (R.id.registrationFrame, new ValidatePhoneNumberFragment ())
                            .setTransition (FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack ("ValidatePhoneNumber")
                            .commitAllowingStateLoss ();

                }


            }
        }).fail (new FailCallback<Throwable> () {

            @Override
            public void onFail (Throwable result)
            {

                // A rejected request gets a connection message, unlike the number-check message
                // shown for returnValue 1.
                Log.e (TAG, "sendPhoneNumber: FAILED");

                new AlertDialog.Builder (getActivity ())
                        .setTitle (R.string.settings_registration_failed_title)
                        .setMessage ("Please check your internet connection and try again.")
                        .setIcon (android.R.drawable.ic_dialog_alert)
                        .setPositiveButton (android.R.string.ok, null)
                        .show ();

                enableControls();

            }
        });

    }


}
