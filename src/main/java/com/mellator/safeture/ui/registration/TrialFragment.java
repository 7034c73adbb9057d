/*
 * Shows the trial screen, whose continue button opens MainActivity and closes the hosting
 * activity.
 */
package com.mellator.safeture.ui.registration;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;

/**
 * Tells that the registration is done and the trial period has started; leads on to the main screen.
 */
public class TrialFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trial, container, false);
        rootView.findViewById(R.id.trial_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MainActivity.class));
                // Finishing the current activity after starting MainActivity takes the
                // registration flow off the back stack, so Back from the main screen does not
                // return here.
                getActivity().finish();
            }
        });
        return rootView;
    }
}
