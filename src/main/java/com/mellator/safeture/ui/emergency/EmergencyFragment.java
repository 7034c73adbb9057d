/*
 * Shows an emergency screen as a list: a header, the device's approximate address, a second
 * header, and dial buttons for ambulance, police and fire. Two parallel lists describe the rows by
 * position: itemTypes picks the row layout and listData holds its text, and for button rows that
 * text is an index into items. The phone numbers come from the region matching the country saved
 * in preferences, and they are reloaded on each local REGION_CHANGED broadcast. While started, the
 * fragment asks LocationService for a fix and uses the last known location meanwhile. It
 * reverse-geocodes the fix on a background thread, then refreshes the list on the UI thread.
 */
package com.mellator.safeture.ui.emergency;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellator.common.location.LocationPollerParameter;
import com.mellator.common.location.LocationService;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.R;
import com.mellator.safeture.model.Region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EmergencyFragment extends ListFragment {
    /**
     * Row view types must lie in 0..TYPE_MAX_COUNT-1, because a BaseAdapter's getItemViewType has
     * to stay below getViewTypeCount.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_LOCATION = 1;
    private static final int TYPE_BUTTON = 2;
    private static final int TYPE_MAX_COUNT = 3;

    /**
     * Parallel to listData: entry i is the view type of row i, so both lists must always grow
     * together.
     */
    private ArrayList<Integer> itemTypes = new ArrayList<>();
    /**
     * Row text: the label for headers, empty for the location row, and for button rows the item
     * index as a decimal string; for example, "2" selects Fire.
     */
    private ArrayList<String> listData = new ArrayList<>();
    private EmergencyFragmentAdapter adapter;

    /**
     * Filled in onCreateView in the fixed order Ambulance, Police, Fire; updateInfo and the
     * adapter rely on positions 0, 1 and 2.
     */
    private List<EmergencyPhoneNumberButtonItem> items;
    /**
     * Set from the last known location in onStart, replaced by each usable LOCATION_UPDATE, and
     * read by the geocoding thread.
     */
    private Location currentLocation;
    /**
     * Written by the geocoding thread and shown in the location row; it is null until a lookup
     * succeeds.
     */
    private String locationAddress;

    /**
     * Lives from onCreate to onDestroy through LocalBroadcastManager, so region changes reload the
     * numbers.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.mellator.common.REGION_CHANGED")) {
                updateInfo(context);
            }
        }
    };
    /**
     * A new instance is registered with the activity in each onStart and unregistered in onStop.
     */
    private BroadcastReceiver locationReceiver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter's constructor calls getActivity(), so it is built here, once the fragment is
        // attached.
        adapter = new EmergencyFragmentAdapter();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                broadcastReceiver, new IntentFilter("com.mellator.common.REGION_CHANGED"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_emergency, container, false);

        // Rebuilt for each new view with empty numbers; updateInfo fills them in further down.
        items = new ArrayList<EmergencyPhoneNumberButtonItem>();
        items.add(new EmergencyPhoneNumberButtonItem("Ambulance", R.drawable.ambulance, ""));
        items.add(new EmergencyPhoneNumberButtonItem("Police", R.drawable.police, ""));
        items.add(new EmergencyPhoneNumberButtonItem("Fire", R.drawable.fire, ""));

        // Both lists are reset so a recreated view does not duplicate rows. The calls below fix
        // the positions: 0 header, 1 location, 2 header, 3 to 5 buttons holding "0", "1" and "2".
        itemTypes = new ArrayList<Integer>();
        listData = new ArrayList<String>();
        addHeader(getActivity().getString(R.string.your_current_approximate_location));
        addLocationView();
        addHeader(getActivity().getString(R.string.emergency_number_header));
        for(int i = 0; i < items.size(); i++) {
            addEmergencyPhoneNumberButtonItem(Integer.toString(i));
        }

        setListAdapter(adapter);

        // Loads the numbers now instead of waiting for a region broadcast.
        updateInfo(getActivity());

        ActionBar actionBar =
                ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.emergency);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        // The receiver handles the LOCATION_UPDATE action, through which the fix requested from
        // LocationService is picked up.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.mellator.common.location.LOCATION_UPDATE");
        this.locationReceiver = new FragmentLocationReceiver();
        getActivity().registerReceiver(this.locationReceiver, intentFilter);
        Bundle bundle = new Bundle();
        // The parameter is built over bundle, and that same bundle becomes the service intent's
        // extras.
        LocationPollerParameter parameter = new LocationPollerParameter(bundle);
        parameter.setProviders(new String[] { LocationManager.GPS_PROVIDER,
        LocationManager.NETWORK_PROVIDER });
        parameter.setTimeouts(new int[] {10000, 60000});
        parameter.setIntentToBroadcastOnCompletion(new Intent());
        Intent intent = new Intent(getActivity(), LocationService.class);
        intent.putExtras(bundle);
        LocationService.requestLocation(getActivity(), intent);

        // Shows something at once while the request runs. Enabled providers are tried from the end
        // of the list backwards, and the first non-null fix wins; if none has one, currentLocation
        // becomes null and no lookup starts.
        LocationManager lm =
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        Location l = null;

        for (int i=providers.size()-1; i>=0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }

        currentLocation = l;
        updateLocationText();
    }

    private void updateGeoText() {
        if (android.location.Geocoder.isPresent()) {
            Thread t = new Thread() {
                public void run() {
                    android.location.Geocoder geocoder = new android.location.Geocoder(getActivity(), Locale.getDefault());
                    try {
                        List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(),
                                currentLocation.getLongitude(),
                                1);

                        // With no match, locationAddress and the list stay as they were.
                        if (addresses.size() != 0) {
                            Address address = addresses.get(0);
                            StringBuffer sb = new StringBuffer();

                            int maxAddress = address.getMaxAddressLineIndex();

                            for (int i = 0; i < maxAddress + 1; i++) {
                                sb.append(address.getAddressLine(i)).append("\n");
                            }

                            locationAddress = sb.toString();

                            // The fragment may have been detached while the lookup ran. The list
                            // refresh must run on the UI thread, where the location row rereads
                            // locationAddress.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } catch (IOException e) {
                        // A failed lookup, for example with no network, keeps the previous
                        // address.
                        e.printStackTrace();
                    }

                }
            };
            t.start();
        }
    }

    /**
     * A lookup starts only when a fix exists.
     */
    private void updateLocationText() {
        if (this.currentLocation != null) {
            updateGeoText();
        }
    }

    /**
     * Takes the fix held by LocationService; a null result keeps the previous fix and address.
     */
    public class FragmentLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.mellator.common.location.LOCATION_UPDATE")) {
                Location location = LocationService.getLocation();
                if (location != null) {
                    currentLocation = location;
                    updateLocationText();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.locationReceiver != null) {
            getActivity().unregisterReceiver(locationReceiver);
        }
    }

    /**
     * Finds the region for the saved country's ISO code and copies its numbers into items. The
     * getString calls run in order, so a missing key stops the rest: without "medical", police is
     * set but ambulance and fire stay empty.
     */
    public void updateInfo(Context context) {
        String currentIsoCode = PrefsUtil.getCountry(context).getIsoCode();
        JSONObject region = Region.getInstance(context).getRegionByISO(currentIsoCode);

        String police = "";
        String ambulance = "";
        String fire = "";

        try {
            police = region.getString("police");
            ambulance = region.getString("medical");
            fire = region.getString("fire");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Item order is 0 Ambulance, 1 Police, 2 Fire; the ambulance number comes from the
        // "medical" key.
        items.get(0).setPhoneNumber(ambulance);
        items.get(1).setPhoneNumber(police);
        items.get(2).setPhoneNumber(fire);

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // For a button row the stored text is the item index; row 4 holds "1" and dials Police. An
        // empty number sends no intent.
        int index = Integer.parseInt(listData.get(position));
        EmergencyPhoneNumberButtonItem e = items.get(index);
            if (e != null && e.getPhoneNumber().length() > 0) {
                Intent intent = new Intent();
                // ACTION_DIAL opens the dialer with the number filled in; the call is not placed
                // from here.
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + e.getPhoneNumber()));
                startActivity(intent);
            }
    }

    /**
     * Each add method appends to listData and itemTypes together, so the two lists keep the same
     * length.
     */
    public void addHeader (String header) {
        listData.add(header);
        itemTypes.add(TYPE_HEADER);
    }

    public void addEmergencyPhoneNumberButtonItem (String title) {
        listData.add(title);
        itemTypes.add(TYPE_BUTTON);
    }

    /**
     * The location row needs no text of its own; getView shows locationAddress instead.
     */
    public void addLocationView() {
        listData.add("");
        itemTypes.add(TYPE_LOCATION);
    }


    /**
     * Caches a row's child views so getView skips findViewById on recycled rows; only button rows
     * fill textView2 and imageView.
     */
    public static class ViewHolder {
        public TextView textView1;
        public TextView textView2;
        public ImageView imageView;
    }


    /**
     * With three view types, ListView recycles a convertView only into rows of the same type. That
     * is why the holder taken from a tag has the fields that type needs.
     */
    private class EmergencyFragmentAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public EmergencyFragmentAdapter() {
            this.inflater = (LayoutInflater)getActivity().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            return itemTypes.get(position);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            int type = getItemViewType(position);

            // A fresh row is inflated and given its holder once; recycled rows reuse the stored
            // holder.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_HEADER:
                        convertView = inflater.inflate(R.layout.list_header, parent, false);
                        // Header and location rows are disabled and have no click listener.
                        convertView.setEnabled(false);
                        convertView.setOnClickListener(null);
                        holder.textView1 = (TextView) convertView.findViewById(R.id.label_header);
                        break;
                    case TYPE_LOCATION:
                        convertView = inflater.inflate(R.layout.emergency_youarein_view, parent, false);
                        convertView.setEnabled(false);
                        convertView.setOnClickListener(null);
                        holder.textView1 = (TextView) convertView.findViewById(R.id.emergeny_address);
                        break;
                    case TYPE_BUTTON:
                        convertView = inflater.inflate(R.layout.emergency_phonenumber_button, parent, false);
                        holder.textView1 =
                        (TextView) convertView.findViewById(R.id.emergeny_phonenumber_title);
                        holder.textView2 =
                                (TextView) convertView.findViewById(R.id.emergeny_phonenumber_phonenumber);
                        holder.imageView =
                                (ImageView) convertView.findViewById(R.id.emergency_phonenumber_button_logo);
                            break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Binds data on every call, for both new and recycled rows.
            switch(type){
                case TYPE_HEADER:
                    holder.textView1.setText(listData.get(position));
                    break;
                case TYPE_LOCATION:
                    holder.textView1.setText(locationAddress);
                    break;
                case TYPE_BUTTON:
                    // Turns the row's index text back into an item, for example "0" into
                    // Ambulance.
                    int index = Integer.parseInt(listData.get(position));
                    EmergencyPhoneNumberButtonItem e = items.get(index);
                    holder.textView1.setText(e.getTitle());
                    holder.textView2.setText(e.getPhoneNumber());
                    holder.imageView.setImageResource(e.getIcon());
                    break;
            }
            return convertView;
        }
    }
}
