/*
 * Shows the stored alert messages in a list, each row with a dot whose colour follows the message
 * severity and whose fill shows whether it has been read. onCreateView opens the database, queries
 * all messages into one cursor kept for the life of the view, and caches that cursor's column
 * indexes for the adapter; onDestroyView closes both. updateStatus attaches or detaches the list
 * adapter according to the application's download state, and it is re-run on resume, after a
 * refresh request and on each alert-data broadcast. Tapping a row marks that message read and
 * hands its url to the hosting activity.
 */
package com.mellator.safeture.ui.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.db.DbAdapter;
import com.mellator.common.model.Message;
import com.mellator.safeture.MainActivity;
import com.mellator.safeture.R;
import com.mellator.safeture.model.Region;

/**
 * This fragment displays a list of current alerts for the current country
 * 
 */
public class AlertsFragment extends ListFragment {
    private static final String TAG = "AlertsFragment";

    /**
     * Bound to the cursor, but only attached to the list while the download state is DOWNLOADED.
     */
    private AlertsAdapter adapter;
    /**
     * Single cursor over all messages, opened in onCreateView and closed in onDestroyView; it is
     * requeried in place rather than replaced when the data changes.
     */
    private Cursor cursor;
    private DbAdapter dbAdapter;

    /**
     * Column positions in the cursor, looked up once so bindView does not search for them on every
     * row; getColumnIndex gives -1 for a column the query lacks.
     */
    private int keyCreationTime;
    private int keyIsRead;
    private int keyMessage;
    private int keySeverity;

    /**
     * The hosting activity, cast in onAttach; used to open the url of a tapped message.
     */
    private WebFragment.OnOpenWebListener onOpenWebListener;

    // Refreshes the list and the status view when the alert data has changed.
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "got broadcast: " + intent.getAction());
            if (intent.getAction().equals("com.mellator.common.ALERT_DATA_CHANGED")) {
                // The requery is skipped when region data is missing or the cursor is already
                // closed, but updateStatus still runs so the progress and message views follow the
                // download state.
                if (Region.getInstance(context).hasRegionData()) {
                    if (!cursor.isClosed()) {
                        cursor.requery();
                        adapter.notifyDataSetChanged();
                    }
                }
                updateStatus();
            }
        }
    };

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // The cast throws ClassCastException at attach time unless the hosting activity implements
        // OnOpenWebListener.
        onOpenWebListener = (WebFragment.OnOpenWebListener) a;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alerts, container, false);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.incidents);

        // The database stays open until onDestroyView, because both the list cursor and
        // onListItemClick read from it.
        dbAdapter = new DbAdapter(getActivity());
        dbAdapter.open();
        cursor = dbAdapter.getAllMessagesAsCursor();
        keyCreationTime = cursor.getColumnIndex("creation_time");
        keyMessage = cursor.getColumnIndex("message");
        keyIsRead = cursor.getColumnIndex("is_read");
        keySeverity = cursor.getColumnIndex("severity");

        // Initialize the adapter, pass in the cursor and options
        adapter = new AlertsAdapter(getActivity(), cursor, true);
        // The list starts with no adapter; updateStatus attaches it once the download state is
        // DOWNLOADED.
        setListAdapter(null);

        // Registered here and unregistered in onDestroyView, so broadcasts only arrive while the
        // view exists and getView() in updateStatus is non-null.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver,
                new IntentFilter("com.mellator.common.ALERT_DATA_CHANGED"));

        // Display Refresh and select country buttons
        setHasOptionsMenu(true);
        actionBar.setDisplayHomeAsUpEnabled(false);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs here rather than in onCreateView because updateStatus reads its views through
        // getView(), which is only set after onCreateView returns.
        updateStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Log.v(TAG, "onDestroyView");

        // The receiver is removed before the cursor closes, so no broadcast can requery it
        // afterwards; the cursor is closed before the database it came from.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);

        cursor.close();
        dbAdapter.close();
        dbAdapter = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both menus are inflated into the same action bar, giving a refresh item and a
        // country-select item.
        inflater.inflate(R.menu.refresh, menu);
        inflater.inflate(R.menu.countryselect, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        boolean consume = false;
        switch (item.getItemId()) {
            case R.id.action_home_country:

                // Replaces this fragment with the country selection screen; the back-stack entry
                // lets Back return here.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                CountrySelectFragment countrySelectFragment = new CountrySelectFragment();
                fragmentTransaction.replace(R.id.frame, countrySelectFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                consume = true;
                break;
            case R.id.action_refresh:
                ((MainActivity) getActivity()).reloadAlertsAndLocalNews();

                // Show progress and message
                updateStatus();

                consume = true;
                break;
            default:
                consume = super.onOptionsItemSelected(item);
                break;
        }

        return consume;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        SafetureApplication sa = (SafetureApplication) getActivity().getApplication();
        ApplicationState appstate = sa.getApplicationState();
        ApplicationState.State state = appstate.state();

        // Only a paid or trial registered state opens the alert; any other state only writes a log
        // entry.
        if (state != ApplicationState.State.REGISTERED_PAID && state != ApplicationState.State.REGISTERED_TRIAL) {
            Log.d(TAG, "TODO Needs to register");
        } else {
            // A second cursor over the same query, moved to the tapped position; this relies on it
            // returning rows in the same order as the displayed cursor, so row 3 in the list is
            // row 3 here too. It is closed as soon as url and key are read.
            final Cursor genericCursor = dbAdapter.getAllMessagesAsCursor();
            genericCursor.moveToPosition(position);
            final String url = genericCursor.getString(genericCursor.getColumnIndex("url"));
            final int key = genericCursor.getInt(genericCursor.getColumnIndex("message_key"));
            genericCursor.close();

            // After marking the message read, the displayed cursor is requeried so this row's dot
            // changes from solid to outline before the web view opens.
            markAsRead(key);

            cursor.requery();
            adapter.notifyDataSetChanged();

            onOpenWebListener.onOpenWebFragment(url);
        }
    }

    /**
     * Binds each message row: date and text come through the fragment's cached column indexes, so
     * it only works on cursors from the same query, and a dot image shows severity and read state.
     */
    private class AlertsAdapter extends CursorAdapter {

        /** Inflates views that belong to this adapter */
        private LayoutInflater inflater;

        public AlertsAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.alerts_listitem, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ImageView severity = (ImageView) view.findViewById(R.id.image_severity);
            final TextView date = (TextView) view.findViewById(R.id.label_date);
            final TextView summary = (TextView) view.findViewById(R.id.label_summary);

            date.setText(cursor.getString(keyCreationTime));
            summary.setText(cursor.getString(keyMessage));

            final int is_read = cursor.getInt(keyIsRead);
            final int severityInt = cursor.getInt(keySeverity);
            // A non-zero is_read gives an outline dot and zero gives a solid one, in green, yellow
            // or red by severity; a severity matching none of the three constants sets no
            // drawable.
            if (is_read != 0) {
                switch (severityInt) {
                    case Message.SEVERITY_LOW: // green
                        severity.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.dot_outline_green, null));
                        break;
                    case Message.SEVERITY_MEDIUM: // yellow
                        severity.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.dot_outline_yellow, null));
                        break;
                    case Message.SEVERITY_HIGH: // red
                        severity.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.dot_outline_red, null));
                        break;
                }
            } else {
                switch (severityInt) {
                    case Message.SEVERITY_LOW: // green
                        severity.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.dot_solid_green, null));
                        break;
                    case Message.SEVERITY_MEDIUM: // yellow
                        severity.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.dot_solid_yellow, null));
                        break;
                    case Message.SEVERITY_HIGH: // red
                        severity.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.dot_solid_red, null));
                        break;
                }
            }
        }
    }

    /**
     * Flag an alert as read
     *
     * @param key Alert id
     */
    private void markAsRead(int key) {
        dbAdapter.updateMessageAsRead(key);
        dbAdapter.insertReadMessage(key);
    }

    /**
     * Update view with download result status.
     *
     * If the download succeeded, the fragment populates the list with the received data
     */
    private void updateStatus() {
        // getView() must be non-null here, so this may only be called between onCreateView and
        // onDestroyView.
        ProgressBar progress = (ProgressBar)getView().findViewById(R.id.ctrlActivityIndicator);
        TextView statusText = (TextView)getView().findViewById(R.id.alerts_textview);

        ApplicationState appState = ((SafetureApplication)getActivity().getApplicationContext()).getApplicationState();
        // Three download states are handled; any other state leaves the adapter and views
        // unchanged. Detaching the adapter while downloading or after a failure hides the list so
        // the status text takes its place.
        if (appState.downloadState == ApplicationState.DownloadState.DOWNLOADING){
            // While downloading, we should show a progress indicator and a message
            setListAdapter(null);
            progress.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.loading));
        } else if (appState.downloadState == ApplicationState.DownloadState.DOWNLOADED) {
            // When download succeeds, check if data contains a list of alerts and set adapter
            setListAdapter(adapter);
            progress.setVisibility(View.INVISIBLE);
            // If the list was empty, we should show a message
            if (cursor.getCount() == 0) { // No alerts to show
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.no_alerts));
            } else { // We already show the list
                statusText.setVisibility(View.INVISIBLE);
            }
        } else if (appState.downloadState == ApplicationState.DownloadState.FAILED) {
            // When download fails, we should show a message
            setListAdapter(null);
            progress.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(getString(R.string.failed_download_incidents));
        }
    }
}
