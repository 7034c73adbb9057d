/*
 * Shows a "Register" screen whose single button opens SettingsFragment. The button passes
 * NavigateTo.REGISTER under the "navigateTo" argument key and swaps the settings fragment into the
 * R.id.frame container.
 */
package com.mellator.safeture.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellator.safeture.R;
import com.mellator.safeture.SettingsFragment;

public class RegisterPhoneNrFragment extends Fragment {

    /**
     * Back-stack name for the transaction that opens settings from this screen.
     */
    public static final String TAG = "RegisterPhoneNrFragment";

    public RegisterPhoneNrFragment() {
        // Empty constructor required for fragment subclasses
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registerphonenr, container, false);

        // Assumes an AppCompatActivity host with a support action bar; the title is set again on
        // every view creation.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle("Register");

        Button button = (Button)rootView.findViewById(R.id.register_phone_nr_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // Uses the same "navigateTo" key as the expired-subscription screen, but with
                // REGISTER, so settings is opened for a different purpose.
                b.putSerializable("navigateTo", SettingsFragment.NavigateTo.REGISTER);
                SettingsFragment settingsFragment = new SettingsFragment();
                settingsFragment.setArguments(b);

                // replace takes over the R.id.frame container. Because the transaction is on the
                // back stack under TAG, pressing Back returns to this screen.
                getActivity().getSupportFragmentManager().
                        beginTransaction().replace(R.id.frame, settingsFragment).
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                        addToBackStack(TAG).commit();
            }
        });

        return rootView;
    }
}
