/*
 * Shows a web page about a country inside the inherited web view. When the view is created and on
 * each STATE_CHANGED broadcast it loads the page for the custom country stored in preferences; on
 * REGION_CHANGED it loads the page for the ISO code carried in the broadcast extra. The address is
 * built from the host string resource and the country's url field in the region data.
 */
package com.mellator.safeture.ui.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mellator.common.SafetureApplication;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.R;
import com.mellator.safeture.model.Region;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebFragment showing a summary of the current region
 *
 */
public class CountryCardFragment extends WebFragment {
    private static final String TAG = "CountryCardFragment";

    /**
     * REGION_CHANGED takes the ISO code from the broadcast extra, while STATE_CHANGED goes back to
     * the country saved in preferences.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.mellator.common.REGION_CHANGED")) {
                loadRegionInfo(intent.getStringExtra("com.mellator.common.EXTRA_REGION_KEY"));
            } else if (intent.getAction().equals("com.mellator.common.STATE_CHANGED")) {
                setWebViewData();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.regioninfo);

        // Display select country button
        setHasOptionsMenu(true);

        // Set data to webView
        setWebViewData();

        // One receiver is registered under two filters, and the single unregister call in
        // onDestroyView removes both; LocalBroadcastManager keeps one instance per application, so
        // the application context reaches the same manager as an activity context.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(broadcastReceiver,
                new IntentFilter("com.mellator.common.REGION_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(broadcastReceiver,
                new IntentFilter("com.mellator.common.STATE_CHANGED"));

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the country-select item is shown here, with no refresh item.
        inflater.inflate(R.menu.countryselect, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        boolean consume = false;
        switch (item.getItemId()) {
            case R.id.action_home_country:
                // Replaces this fragment with the country selection screen and adds a back-stack
                // entry so Back returns here.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                CountrySelectFragment countrySelectFragment = new CountrySelectFragment();
                fragmentTransaction.replace(R.id.frame, countrySelectFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }

        return consume;
    }

    /**
     * Retrieve the state and set web view content
     */
    private void setWebViewData() {
        SafetureApplication sa = (SafetureApplication) getActivity().getApplication();
        sa.getApplicationState().state();

        // Uses the custom country chosen by the user, not the country from PrefsUtil.getCountry.
        String isoCode = PrefsUtil.getCustomCountry(getActivity()).getIsoCode();
        loadRegionInfo(isoCode);
    }

    private void loadRegionInfo(String isoCode) {
        Context c = getActivity().getApplicationContext();
        StringBuffer endpoint = new StringBuffer();

        endpoint.append("https://");
        endpoint.append(getString(R.string.host));
        endpoint.append("/");

        if (Region.getInstance(c).hasRegionData()) {
            JSONObject country_data = Region.getInstance(c).getRegionByISO(isoCode);
            if (country_data != null && country_data.has("url")) {
                try {
                    String country = country_data.getString("url");
                    endpoint.append(country);
                    endpoint.append("&version=2");
                    Log.d(TAG, "Trying to load: " + endpoint.toString());
                    webView.loadUrl(endpoint.toString());
                } catch (JSONException e) {
                    // A JSON error is only printed and the page stays as it was.
                    e.printStackTrace();
                }
            }
        }
    }
}
