/*
 * Shows the welcome screen, with a link to the terms text and a register button that signs the
 * device up and moves on to the SMS step. A register click hides the button and runs
 * registerDeviceAsConsumer. Once the device is registered, it waits on both the region-info and
 * SMS-gateway lookups through a DeferredManager. Only when both succeed are the initialized and
 * EULA-accepted flags saved and SendSMSFragment shown. A failure at any step calls
 * showConnectionProblem, which finishes the activity.
 */
package com.mellator.safeture.ui.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Receiver;
import com.mellator.common.server.GwsServerException;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.mellator.safeture.R;
import com.mellator.safeture.server.ServerHelper;

import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class WelcomeFragment extends Fragment {
    private static final String TAG = "Welcome";

    private SafetureApplication sa;
    private ServerProxy sp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set here so the click handlers created in onCreateView can use them.
        sa = (SafetureApplication) getActivity().getApplicationContext();
        sp = sa.getServerProxy();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

        TextView termsOfUse = (TextView) rootView.findViewById(R.id.terms_of_use);
        termsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new TermsAndConditionsFragment();

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                // Added to the back stack so the terms screen's done button, which pops the stack,
                // returns to this screen.
                ft.replace(R.id.registrationFrame, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).addToBackStack(null);
                ft.commit();
            }
        });

        final TextView  register = (TextView) rootView.findViewById(R.id.register);
        final ContentLoadingProgressBar progress = (ContentLoadingProgressBar) rootView.findViewById(R.id.progress);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping the button for the progress bar prevents repeated taps while
                // registration runs; on failure the button is not restored, because the dialog
                // finishes the activity.
                progress.setVisibility(View.VISIBLE);
                register.setVisibility(View.GONE);

                registerDeviceAsConsumer()
                        .done(new DoneCallback<Receiver>() {
                            @Override
                            public void onDone(Receiver result) {
                                // A fresh manager on every successful registration; when()
                                // resolves after both promises resolve and rejects on the first
                                // rejection, reported as a OneReject.
                                DeferredManager dm = new DefaultDeferredManager();
                                ServerHelper helper = new ServerHelper(sa.getLogger(), sp);

                                dm.when(helper.getRegionInfo(getContext()), helper.getSMSGateway(getContext())).then(new DoneCallback<MultipleResults>() {
                                    @Override
                                    public void onDone(MultipleResults result) {
                                        // These flags are written only after registration and both
                                        // lookups succeed, so a failed attempt never sets them
                                        // here.
                                        PrefsUtil.setInitialized(getActivity());
                                        PrefsUtil.setEulaAccepted(getActivity());

                                        progress.setVisibility(View.GONE);
                                        register.setVisibility(View.VISIBLE);

                                        Fragment fragment = new SendSMSFragment();
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        ft.replace(R.id.registrationFrame, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                        ft.commit();
                                    }
                                }).fail(new FailCallback<OneReject>() {
                                    @Override
                                    public void onFail(OneReject result) {
                                        showConnectionProblem();
                                    }
                                });
                            }
                        }).fail(new FailCallback<GwsServerException>() {
                            @Override
                            public void onFail(GwsServerException result) {
                                showConnectionProblem();
                            }
                        });
            }
        });

        return rootView;
    }

    /**
     * Returns the ServerProxy promise with logging and storage callbacks attached first, so the
     * caller's done callback runs after the receiver and password are saved.
     */
    private Promise<Receiver,GwsServerException,Void> registerDeviceAsConsumer(){
        Log.i(TAG, "Registering device as consumer...");

        return sp.registerDeviceAsConsumer()
                .done(new DoneCallback<Receiver>() {
                    @Override
                    public void onDone(Receiver r) {
                        Log.i(TAG, "Device registered: " + r);

                        PrefsUtil.setReceiver(getActivity().getApplicationContext(), r);
                        // A freshly created password is stored on every successful registration.
                        PrefsUtil.setPassword( getActivity().getApplicationContext(), Util.createPassword(getActivity().getApplicationContext()));
                    }
                }).fail(new FailCallback<GwsServerException>() {
                    @Override
                    public void onFail(GwsServerException result) {
                        Log.e(TAG, "Registration failed!");
                        result.printStackTrace();
                    }
                });
    }

    /**
     * The dialog is not cancelable, so back or an outside tap cannot dismiss it; OK is the only
     * way out, and it finishes the hosting activity.
     */
    private void showConnectionProblem() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Could not connect");
        alertDialogBuilder
                .setMessage("Please try again later")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        getActivity().finish();
                    }
                });

        alertDialogBuilder.setCancelable(false);
        AlertDialog dialog = alertDialogBuilder.create();

        dialog.show();
    }
}
