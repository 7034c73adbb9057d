/*
 * Displays the text of the eula.txt asset and closes itself when its done button is tapped.
 * onCreateView inflates the layout and fills the text view through readEulaText. It wires done to
 * pop the activity's fragment back stack, which undoes the most recent back-stack transaction.
 */
package com.mellator.safeture.ui.registration;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellator.safeture.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public class TermsAndConditionsFragment extends Fragment {
    private static final String TAG = "TConditionsFragment";

    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);

        TextView text = (TextView) rootView.findViewById(R.id.terms_of_use_text);
        text.setText(readEulaText());

        TextView done = (TextView) rootView.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If this fragment was shown without a back-stack entry, there is nothing for this
                // pop to undo, and the screen stays as it is.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });

        return rootView;
    }

    /**
     * Reads the asset line by line and appends a newline after every line, so a file holding the
     * lines "a" and "b" comes back as "a\nb\n"; a missing or unreadable asset yields an empty
     * string.
     */
    private String readEulaText() {
        StringBuilder buffer = new StringBuilder();
        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("eula.txt")));
            String line;

            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');
            }
        } catch (IOException e) {
            // Return whatever was read so far
        } finally {
            // Runs even when open itself throws, so in may still be null here; closeStream checks
            // for that before closing.
            closeStream(in);
        }

        return buffer.toString();
    }

    private void closeStream(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // Close failures are ignored
        }
    }
}
