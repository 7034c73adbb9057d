/*
 * Lets the user enter an eight-character verification code, checks it with the server, and moves
 * to the next registration screen based on the resulting application state. The text watcher sets
 * valid and restyles the validate button, and a click while valid calls validateCode. validateCode
 * hides the keyboard, locks the controls and asks ServerProxy to verify the code. A returnValue
 * other than 1 starts a state poll, whose outcome arrives as a local broadcast handled by the
 * receiver created in onCreate. The failure paths shown here put up a dialog and call
 * enableControls.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.server.ServerProxy;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidatePhoneNumberFragment extends Fragment {
    private static final String TAG = "ValidatePhoneNumber";

    /**
     * Set from the application context in onCreate; the view callbacks and the receiver rely on
     * both being assigned before they run.
     */
    private SafetureApplication sa;
    private ServerProxy sp;
    /**
     * True only while the code field holds exactly eight characters; the validate click does
     * nothing unless it is set.
     */
    private boolean valid = false;
    private EditText code;
    private TextView validate;
    private ContentLoadingProgressBar progress;
    private BroadcastReceiver receiver;

    /**
     * Defaults in raw pixels, replaced in onCreateView with dp-converted values before the text
     * watcher can first read them.
     */
    int horizontalPadding = 18;
    int verticalPadding = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sa = (SafetureApplication) getActivity().getApplicationContext();
        sp = sa.getServerProxy();

        // Created and registered in onCreate and unregistered in onDestroy, so it spans the
        // fragment's lifetime rather than its view's.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the poll's outcome carries the extra; a plain state change is not one.
                if (!intent.hasExtra(context.getPackageName() + ".success")) {
                    return;
                }
                // The state comes from ApplicationState at the time the broadcast arrives, not
                // from the intent.
                ApplicationState.State state = sa.getApplicationState().getCurrentState();
                Boolean success = intent.getBooleanExtra(context.getPackageName() + ".success", false);
                progress.setVisibility(View.INVISIBLE);

                Log.d(TAG, "onReceive: State: " + state);
                // On success with any state other than the three below, no branch runs: the
                // progress bar is hidden, but validate stays gone and the code field stays
                // disabled.
                if (success) {
                    if (state == ApplicationState.State.OUT_OF_SUBSCRIPTION) {
                        Fragment fragment = new PurchaseFragment();

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        // Tagged "PURCHASE" so the fragment can be looked up by tag; like the
                        // trial branch, this replace is not added to the back stack.
                        ft.replace(R.id.registrationFrame, fragment, "PURCHASE").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();

                        Log.i(TAG, "Out of subscription");
                    }
                    else if (state == ApplicationState.State.REGISTERED_PAID) {
                        Intent i = new Intent(getActivity() , MainActivity.class);
                        startActivity(i);
                        // Finishing the registration activity after starting MainActivity removes
                        // it from the task, so back from the main screen does not return here.
                        getActivity().finish();
                    }
                    else if (state == ApplicationState.State.REGISTERED_TRIAL) {
                        Fragment fragment = new TrialFragment();

                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.registrationFrame, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    }
                }
                else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Validation Failed")
                            .setMessage("Please try again.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.ok, null).show();

                    enableControls();
                }
            }
        };

        // Listens on the app-local broadcast bus for the state-change action; only intents
        // carrying the success extra are acted on.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.mellator.common.STATE_CHANGED"));
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_validate_phone_number, container, false);

        // Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating;
        // for example, 3dp at density 1.5 gives 4.5, then 5.0, then 5 px.
        horizontalPadding = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, getResources().getDisplayMetrics()) + 0.5f);
        verticalPadding = (int) ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, getResources().getDisplayMetrics()) + 0.5f);

        code = (EditText) rootView.findViewById(R.id.code);
        validate = (TextView) rootView.findViewById(R.id.validate);
        progress = (ContentLoadingProgressBar) rootView.findViewById(R.id.progress);

        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length is checked, not which characters were typed; seven or nine
                // characters both clear valid and show the warning icon.
                valid = s.length() == 8;
                code.setCompoundDrawablesWithIntrinsicBounds(0, 0, valid ? 0 : R.drawable.warning, 0);

                validate.setBackgroundResource(valid ? R.drawable.rounded_corner : R.drawable.rounded_corner_faded);
                validate.setTextColor(getResources().getColor(valid ? R.color.safeture_green : R.color.safeture_green_faded));
                // Padding is reapplied because setBackgroundResource can replace the view's
                // padding with the new drawable's own padding.
                validate.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            }
        });

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "validate.onClick");
                if (valid) {
                    validateCode();
                }
            }
        });

        enableControls();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    /**
     * Reverses disableControls. It casts the host to RegistrationActivity, so this fragment works
     * only inside that activity.
     */
    private void enableControls() {
        ((RegistrationActivity) getActivity()).setBackPressEnabled(true);

        code.setEnabled(true);
        validate.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    /**
     * Blocks back navigation and edits while a request is in flight, so the code cannot be changed
     * or the screen left mid-validation.
     */
    private void disableControls() {
        ((RegistrationActivity) getActivity()).setBackPressEnabled(false);

        code.setEnabled(false);
        validate.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
    }

    private void validateCode() {
        Log.d(TAG, "validateCode");
        code.clearFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the fragment's root view for the window token, so this needs the view to exist.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        disableControls();

        // Sends the code exactly as typed; done inspects returnValue, and fail handles request
        // errors.
        sp.validateVerificationCode(code.getText().toString())
                .done(new DoneCallback<JSONObject>() {
                    @Override
                    public void onDone(JSONObject result) {
                        Log.d(TAG, "validateCode: DONE");

                        // Starts at 1 so that a response without a readable integer returnValue is
                        // treated as a failed validation.
                        int res = 1;
                        try {
                            res = result.getInt("returnValue");
                            Log.d(TAG, "validateCode: DONE: " + res);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (res == 1) {
                            Log.d(TAG, "validateCode: DONE: FAILED");
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Validation Failed")
                                    .setMessage("Please reassure you have entered the correct code and try again.")
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, null).show();

                            enableControls();
                        }
                        else {
                            Log.d(TAG, "validateCode: DONE: checking status...");
                            ApplicationState as = sa.getApplicationState();
                            // Does not navigate by itself. The result later arrives as a
                            // STATE_CHANGED broadcast carrying the success extra, and the controls
                            // stay disabled until the receiver handles it.
                            as.pollForNewState(ApplicationState.State.REGISTERED_TRIAL);
                        }
                    }
                })
                .fail(new FailCallback<Throwable>() {
                    @Override
                    public void onFail(Throwable result) {
                        Log.e(TAG, "validateCode: FAILED");
                        new AlertDialog.Builder(getActivity()).setTitle("Validation Failed")
                                .setMessage("Please check your internet connection and try again.")
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null).show();

                        enableControls();
                    }
                });
    }
}
