/*
 * Lists the countries from the region data with their flags, marks the user's chosen custom
 * country with a check, and lets the user pick another one. onCreateView rebuilds the country list
 * from the region records and records the list positions of the custom country and of the country
 * from PrefsUtil.getCountry. Picking a row saves the new custom country, broadcasts
 * REGION_CHANGED, shows a progress dialog and asks the activity to reload alerts and news. An
 * ALERT_DATA_CHANGED broadcast received after a pick dismisses the dialog and goes back.
 */
package com.mellator.safeture.ui.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellator.common.model.Country;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;
import com.mellator.safeture.model.Region;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for displaying the country selection screen. This fragment is rendered by user selecting the country
 * selection button in the main action bar
 *
 */
public class CountrySelectFragment extends ListFragment {
    private static final String TAG = "CountrySelectFragment";
    /**
     * Rows shown by the adapter, filled in onCreateView in region order; only regions read without
     * a JSON error are included.
     */
    private final ArrayList<CountryInfo> countryArray = new ArrayList<CountryInfo>();
    /**
     * Position in countryArray of the country from PrefsUtil.getCountry, used for the menu jump
     * and the initial scroll; selectedCountry is the position of the custom country and gets the
     * check mark.
     */
    private int currentCountry;
    private ListView listView;
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * Null until a row is tapped, so the receiver can tell whether a reload is awaited.
     */
    private ProgressDialog progress;
    private int selectedCountry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so it outlives the view; before any row
        // is tapped progress is null and the broadcast is ignored.
        localBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().toString();
                Log.d(TAG, "localBroadcastReceiver: " + action);

                if (intent.getAction().equals("com.mellator.common.ALERT_DATA_CHANGED")) {
                    if (progress != null) {
                        progress.dismiss();
                        getActivity().onBackPressed();
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localBroadcastReceiver,
                new IntentFilter("com.mellator.common.ALERT_DATA_CHANGED"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Populate and cache countries array
        ArrayList<JSONObject> allRegions = Region.getInstance(getActivity().getApplicationContext()).getRegions();

        // Cleared first so that recreating the view does not add every country a second time.
        countryArray.clear();

        // Both codes are upper-cased before the equals comparison with isoCode2, which is compared
        // as stored.
        String staticCountryRegionCode = PrefsUtil.getCustomCountry(getActivity()).getIsoCode().toUpperCase();
        String currentCountryCode = PrefsUtil.getCountry(getActivity()).getIsoCode().toUpperCase();
        // index counts only rows actually added, so a skipped region shifts the later ones: if
        // region 1 has no Flag, region 2 becomes list position 1. When no region matches, a
        // position keeps its previous value, initially 0.
        int index = 0;
        for (int i = 0; i < allRegions.size(); i++) {
            final JSONObject regionArrayElement = allRegions.get(i);
            try {
                final JSONObject flagData = regionArrayElement.getJSONObject("Flag");
                final String binaryData = flagData.getString("Data");

                final String currentCountryCodeFromArray = regionArrayElement.getString("isoCode2");
                if (currentCountryCodeFromArray.equals(staticCountryRegionCode)) {
                    selectedCountry = index;
                    Log.i(TAG, "Setting selected country to: " + selectedCountry + " iso: "
                            + currentCountryCodeFromArray);
                }

                if (currentCountryCodeFromArray.equals(currentCountryCode)) {
                    currentCountry = index;
                    Log.i(TAG, "Setting current country to: " + currentCountry + " iso: "
                            + currentCountryCodeFromArray);
                }

                countryArray.add(new CountryInfo(currentCountryCodeFromArray, regionArrayElement
                        .getString("Description"), Base64.decode(binaryData, Base64.DEFAULT)));
                index++;
            } catch (JSONException e) {
                continue;
            }
        }
        View rootView = inflater.inflate(R.layout.fragment_country_select, container, false);

        // The data argument is null; the adapter reads countryArray directly.
        final CountrySelectAdaptor adapter =
                new CountrySelectAdaptor(getActivity(), R.layout.countryselect_listitem, null);
        setListAdapter(adapter);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        ((MainActivity) getActivity()).actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // Set a title to this view
        actionBar.setTitle("Select Country");
        // Display country select button
        setHasOptionsMenu(true);

        // Display back arrow
        actionBar.setDisplayHomeAsUpEnabled(true);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.countryselect, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        boolean consume = false;
        switch (item.getItemId()) {
            case R.id.action_home_country:
                // Jump to the current country
                listView.smoothScrollToPositionFromTop(currentCountry, 0);
                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }

        return consume;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offsets the row by half the list height; before the first layout the height is 0, so the
        // row sits at the top.
        listView.setSelectionFromTop(currentCountry, listView.getHeight() / 2);

        ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localBroadcastReceiver);
    }

    /**
     * Updates the custom country with the listItem selected by user
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Emit a broadcast informing about the country being changed (in order that CountryCard is recreated with the
        // new region data);

        Intent intent = new Intent("com.mellator.common.REGION_CHANGED");

        // The tapped position indexes countryArray directly, since the adapter serves countryArray
        // in the same order.
        String isoCode = countryArray.get(position).isoCode;
        try {
            Region.getInstance(getActivity()).getRegionByISO(isoCode).getString("regionId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent.putExtra("com.mellator.common.EXTRA_REGION_KEY", isoCode);
        // Only the ISO code is kept, with an empty name; it is saved before the broadcast goes
        // out.
        PrefsUtil.setCustomCountry(getActivity(), new Country("", isoCode));
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        Log.d(TAG, "Emitted region changed");

        // The indeterminate dialog stays until the receiver dismisses it.
        progress = ProgressDialog.show(getActivity(), "Loading", "Loading alerts and news", true);

        ((MainActivity) getActivity()).reloadAlertsAndLocalNews();
    }

    /**
     * Holds a row's child views, stored as the row's tag so recycled rows skip findViewById.
     */
    private static class CountrySelectHolder {
        TextView checked;

        ImageView flagImage;

        TextView name;
    }

    /**
     * One list row: ISO code, display name and the flag image bytes decoded from Base64.
     */
    private class CountryInfo {
        final String description;

        final byte[] imageData;

        final String isoCode;

        public CountryInfo(final String isoCodeToAdd, final String descriptionToAdd, final byte[] imageDataToAdd) {
            isoCode = isoCodeToAdd;
            description = descriptionToAdd;
            imageData = imageDataToAdd;
        }
    }

    private class CountrySelectAdaptor extends BaseAdapter {
        private final Context context;

        private final int layoutResourceId;

        public CountrySelectAdaptor(final Context context, final int layoutResourceId, final JSONObject data) {
            super();

            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            return countryArray.size();
        }

        @Override
        public Object getItem(final int position) {
            return countryArray.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View row, final ViewGroup parent) {
            CountrySelectHolder holder = null;

            // New rows are inflated and given a holder; a recycled row reuses the holder from its
            // tag.
            if (row == null) {
                final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new CountrySelectHolder();
                holder.name = (TextView) row.findViewById(R.id.label_name);
                holder.flagImage = (ImageView) row.findViewById(R.id.image_flag);
                holder.checked = (TextView)row.findViewById(R.id.text_check_mark);
                row.setTag(holder);
            } else {
                holder = (CountrySelectHolder) row.getTag();
            }

            // Visibility is set in both branches because a recycled row may still show a previous
            // check.
            if (position == selectedCountry) {
                Log.d(TAG, "Matching entry: " + position + " : " + countryArray.get(position).isoCode);
                holder.checked.setVisibility(View.VISIBLE);
            } else {
                holder.checked.setVisibility(View.GONE);
            }

            // Bind data from Array to view
            holder.name.setText(countryArray.get(position).description);
            // The flag bitmap is decoded from the stored bytes on every bind.
            holder.flagImage.setImageBitmap(BitmapFactory.decodeByteArray(countryArray.get(position).imageData, 0,
                    countryArray.get(position).imageData.length));

            return row;
        }
    }
}
