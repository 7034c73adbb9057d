/*
 * Shows a list of local news for the user's chosen country, read from a cached JSON file named by
 * the country's ISO code. What the screen shows follows the application's download state in
 * updateStatus: while downloading the list is cleared and a loading text shown, once downloaded
 * the file is re-read, and on failure an error text replaces the list. A local broadcast receiver,
 * registered with the view and removed with it, calls updateStatus when alert data changes, and
 * onResume does the same. Tapping a row hands its link to the host activity, and menu items open a
 * country picker or ask MainActivity to reload.
 */
package com.mellator.safeture.ui.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;
import com.mellator.safeture.model.Region;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNewsFragment extends ListFragment {

    private static final String TAG = "LocalNewsFragment";

    /**
     * Same array the current adapter was built from, so a list position indexes the tapped item;
     * null until a news file has been parsed.
     */
    private LocalNews[] localNews;

    /**
     * Set in onAttach by casting the host activity, so a host that does not implement the
     * interface fails there with ClassCastException.
     */
    private WebFragment.OnOpenWebListener onOpenWebListener;
    private BroadcastReceiver broadcastReceiver;

    public LocalNewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so the one instance exists before onCreateView registers it and can
        // be removed by the single unregister call in onDestroyView.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the alert-data action leads to updateStatus; any other action delivered
                // here is ignored.
                if (intent.getAction().equals("com.mellator.common.ALERT_DATA_CHANGED")) {
                    updateStatus();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_localnews, container, false);

        // Registration is tied to the view's lifetime, which matters because updateStatus reads
        // views through getView().
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("com.mellator.common.REGION_CHANGED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("com.mellator.common.ALERT_DATA_CHANGED"));

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(R.string.localnews);
        setHasOptionsMenu(true);
        // Fills the list at once from the cached file; onResume then runs updateStatus, which may
        // clear or reload it by download state.
        loadLocalNewsInfo(PrefsUtil.getCustomCountry(getActivity()).getIsoCode());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onOpenWebListener = (WebFragment.OnOpenWebListener) activity;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // One call removes the receiver from both filters because the same instance was registered
        // for each.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks download state on every resume, since it may have changed while the fragment
        // was paused.
        updateStatus();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.countryselect, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        boolean result;
        int id = item.getItemId();
        if (id == R.id.action_home_country) {
            // Display CountrySelectFragment
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            CountrySelectFragment countrySelectFragment = new CountrySelectFragment();
            fragmentTransaction.replace(R.id.frame, countrySelectFragment).addToBackStack(null);
            fragmentTransaction.commit();
            result = true;
        } else if (id == R.id.action_refresh) {
            MainActivity mainActivity = (MainActivity)getActivity();
            mainActivity.reloadAlertsAndLocalNews();
            // Shows whatever download state the application holds right after the reload request,
            // such as a loading text if it is downloading.
            updateStatus();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Works only while localNews is the array the adapter was built from, so position maps to
        // the tapped item.
        onOpenWebListener.onOpenWebFragment(localNews[position].url);
    }

    /**
     * Leaves the current list untouched when there is no region data, no cached file, or a read or
     * parse error, which is only printed.
     */
    private void loadLocalNewsInfo(String iso) {
        SafetureApplication sa = (SafetureApplication)getActivity().getApplicationContext();
        sa.getServerProxy();

        if(Region.getInstance(getActivity()).hasRegionData() == false) {
            return;
        }

        JSONObject region = Region.getInstance(getActivity()).getRegionByISO(iso);

        try {
            region.getString("regionId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read the cached local news file for this country
        File file = getActivity().getFileStreamPath("localnews_" + iso + ".json");
        if(file.exists() == false) {
            return;
        }

        try {
            InputStream inputStream = new FileInputStream(file);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            // byte buffer into a string
            String jsonString = new String(buffer, "UTF-8");
            JSONObject jsonObject = new JSONObject(jsonString);
            setListItems(jsonObject);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects {"items":[{"utcEpoch":..., "title":..., "link":...}]}. A missing key in any item
     * throws before localNews and the adapter are replaced, so both are kept.
     */
    private void setListItems(JSONObject jsonObject) {
        try {
            JSONArray jsonItems = jsonObject.getJSONArray("items");
            LocalNews[] items = new LocalNews[jsonItems.length()];
            for(int i =0; i<jsonItems.length(); i++) {
                JSONObject item = jsonItems.getJSONObject(i);
                // utcEpoch is in seconds and Date wants milliseconds, so 1700000000 becomes
                // 1700000000000; the text uses the default locale's date-time format.
                items[i] = new LocalNews(DateFormat.getDateTimeInstance().format(new Date(item.getLong("utcEpoch")*1000)),
                        item.getString("title"),
                        item.getString("link"));
            }

            // Assigned only after every item parsed, keeping field and adapter in step.
            localNews = items;
            LocalNewsAdapter adapter = new LocalNewsAdapter(getActivity(), R.layout.localnews_listitem, localNews);
            setListAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One row's data: the formatted date, the item title shown as summary, and the link opened on
     * click.
     */
    private class LocalNews {
        public final String date;
        public final String summary;
        public final String url;

        public LocalNews(String date, String summary, String url) {
            this.date = date;
            this.summary = summary;
            this.url = url;
        }
    }

    private class LocalNewsAdapter extends ArrayAdapter<LocalNews> {
        private final int layoutResourceId;
        private final Context context;
        /**
         * The adapter binds rows from its own reference to the array passed in.
         */
        private final LocalNews[] data;

        public LocalNewsAdapter(Context context, int layoutResourceId, LocalNews[] data ) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            LocalNewsHolder holder;

            // A new row is inflated and its TextViews cached in a holder on its tag; a recycled
            // row reuses that holder and skips findViewById.
            if( row == null ) {
                // Requires the context to be an Activity; the fragment passes getActivity().
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new LocalNewsHolder();
                holder.date = (TextView)row.findViewById(R.id.label_date);
                holder.summary = (TextView)row.findViewById(R.id.label_summary);
                row.setTag(holder);
            } else {
                holder = (LocalNewsHolder)row.getTag();
            }

            LocalNews item = data[position];
            holder.date.setText(item.date);
            holder.summary.setText(item.summary);
            return row;
        }
    }

    private static class LocalNewsHolder {
        TextView date;
        TextView summary;
    }

    /**
     * INVISIBLE, unlike GONE, keeps the progress bar's layout space.
     */
    private void showIndicator(boolean bShow) {
        ProgressBar progress = (ProgressBar)getView().findViewById(R.id.ctrlActivityIndicator);

        if(bShow) {
            progress.setVisibility(View.VISIBLE);
        } else {
            progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs the fragment's view to exist, since every branch reads views through getView().
     */
    private void updateStatus() {
        ProgressBar progress = (ProgressBar)getView().findViewById(R.id.ctrlActivityIndicator);
        TextView statusText = (TextView)getView().findViewById(R.id.news_textview);

        ApplicationState applicationState = ((SafetureApplication)getActivity().getApplicationContext()).getApplicationState();

        // Clearing the adapter while downloading keeps stale news off screen under the loading
        // text.
        if(applicationState.downloadState == ApplicationState.DownloadState.DOWNLOADING) {
            setListAdapter(null);
            progress.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.loading));
        } else if(applicationState.downloadState == ApplicationState.DownloadState.DOWNLOADED) {
            // Re-reads the file, then picks the text by adapter count: no adapter or an empty
            // items array shows the no-news message.
            loadLocalNewsInfo(PrefsUtil.getCustomCountry(getActivity()).getIsoCode());
            progress.setVisibility(View.INVISIBLE);
            if(getListAdapter() == null || getListAdapter().getCount() == 0) {
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.no_news));
            }
            else {
                statusText.setVisibility(View.INVISIBLE);
            }
        } else if(applicationState.downloadState == ApplicationState.DownloadState.FAILED) {
            // States other than these three leave list and views as they are.
            setListAdapter(null);
            progress.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.failed_download_news));
        }
    }
}
