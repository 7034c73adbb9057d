/*
 * Shows the device's own position and friends' position trails on a map, with a share action for
 * the current position and a toggle for follow-me-home tracking. onCreateView requests the map
 * asynchronously, and onMapReady later makes this fragment the map's location source. onStart
 * registers a receiver for location broadcasts and starts a timer that asks LocationService for a
 * fresh fix every minute. Each broadcast stores currentLocation, then redraws the map and
 * refreshes the share intent. updateFriends polls the server, rebuilds friendPositions and the
 * markers in friendMarkers, and reposts itself one minute later unless paused. displayName chooses
 * whether the camera centres on the device or on one friend.
 */
package com.mellator.safeture.ui.position;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mellator.common.SafetureApplication;
import com.mellator.common.location.LocationPollerParameter;
import com.mellator.common.location.LocationService;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.mellator.safeture.R;
import com.mellator.safeture.location.LocationHandler;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.DoneCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for showing position on the map.
 *
 */
public class TrackingFragment extends Fragment implements LocationSource,OnMapReadyCallback {
    /**
     * The hosting activity must implement this, since onAttach casts the activity to it. The "add
     * friends" menu item hands it the friends list built from the latest server response.
     */
    public interface OnModifyFavoritesListener {
        public void onOpenFavoritesFragment(List<SharedFriend> friends);
    }

    private static final String TAG = "TrackingFragment";
    private BroadcastReceiver receiver; // Receives our own (device's) position updates from the location service.
    private GoogleMap map; // Reference to the map object
    private MapView mapView;
    /**
     * The map sets this through activate and clears it through deactivate. While it is null,
     * updateMapPosition does not push the location to the map's my-location layer.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener = null;
    private ShareActionProvider shareActionProvider;
    private Location currentLocation; // Our last known position
    private Timer updateTimer = null; // Timer used to trigger periodic poller for our own position
    /**
     * Holds the last parsed friend trails. It is replaced only when a new parse differs by equals,
     * and addFriendsOnMap draws from it.
     */
    private List<FriendPosition> friendPositions = new ArrayList<>();
    /**
     * Rebuilt as a new list on every server response. It is left empty when the response has no
     * "friends" object.
     */
    private List<SharedFriend> friends = new ArrayList<>();
    /**
     * Runs updateFriendsRunnable on the thread that created the fragment. onPause removes any
     * pending post, so polling stops while paused.
     */
    private final Handler updateFriendsHandler = new Handler();
    private OnModifyFavoritesListener onModifyFavoritesListener;
    /**
     * Keyed by friend display name. Each list holds that friend's markers in position order, and
     * the last marker is the current position.
     */
    private Map<String, List<Marker>> friendMarkers = new HashMap<>();
    /**
     * Set in onPause and cleared in onResume. A server response that arrives while it is true does
     * not schedule the next friends poll.
     */
    private boolean paused = false;
    /**
     * Names the friend the camera centres on; null means centre on the device. updateMapPosition
     * resets it to null when that friend has an empty marker list.
     */
    private String displayName = null;
    private ImageButton trackingButton;
    /**
     * Any preference change, whatever its key, refreshes the tracking button image. It is
     * registered in onResume and unregistered in onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateFollowMeHomeButton();

        }
    };

    /**
     * The name is matched against the keys of friendMarkers when updateMapPosition picks a camera
     * target.
     */
    public void setPositionDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts each created fragment with no focus target, so the camera centres on the device.
        displayName = null;
    }
    /**
     * Triggered from creation of the fragment view.
     *
     * @param inflater           API to inflate the fragment
     * @param container          Parent UI view
     * @param savedInstanceState Previous status, if any
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Triggered from creation of the fragment, so the GUI elements should be created
        View rootView = inflater.inflate(R.layout.fragment_position, container, false);
        // The map is not available when the view is created. getMapAsync calls onMapReady later,
        // and until then map is null, which is why every map-using method checks it.
        mapView = (MapView) rootView.findViewById(R.id.location_map);

        // Create the map
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);


        // The cast requires an AppCompatActivity host that has a support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.tracking);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        trackingButton = (ImageButton) rootView.findViewById(R.id.tracking_button);
        // The button is only wired when the receiver preference is active. Otherwise it is
        // disabled and hidden, although updateFollowMeHomeButton still sets its image.
        if (PrefsUtil.getReceiverActive(getActivity())) {
            trackingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Inverts the stored follow-me-home flag. The preference is written and the
                    // icon refreshed before the server call, so the button shows the new state
                    // whatever the request returns.
                    boolean trackingEnabled = PrefsUtil.isFollowMeHome(getActivity());
                    if (!trackingEnabled) {
                        trackingEnabled = true;
                    } else {
                        trackingEnabled = false;
                    }
                    PrefsUtil.setFollowMeHome(getActivity(), trackingEnabled);
                    updateFollowMeHomeButton();
                    SafetureApplication sa = (SafetureApplication) getActivity().getApplicationContext();
                    ServerProxy sp = sa.getServerProxy();
                    if (trackingEnabled) {
                        // Repeated location updates start only after the server reports that
                        // tracking has started. The stop request is sent without waiting for a
                        // result.
                        sp.startFollowMeHome().done(new DoneCallback<JSONObject>() {
                            @Override
                            public void onDone(JSONObject result) {
                                Log.i(TAG, "Tracking started");
                                LocationHandler.startRepeatedLocationUpdates(getActivity()); // Start a location update with repeated updates
                            }
                        });
                    } else {
                        sp.stopFollowMeHome();
                    }

                }
            });
        } else {
            trackingButton.setEnabled(false);
            trackingButton.setVisibility(View.GONE);
        }
        // Sets the initial icon from the stored flag, whether or not the button is visible.
        updateFollowMeHomeButton();

        // Return the UI view
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Initialising the maps library prepares BitmapDescriptorFactory and CameraUpdateFactory,
        // which addFriendsOnMap and updateMapPosition use.
        MapsInitializer.initialize(getActivity());
        // Make the "show my own position" button visible
        map.setMyLocationEnabled(true);

        // Registering this fragment makes the map call activate with a listener. The blue-dot
        // position then comes from currentLocation pushed in updateMapPosition, not from the map's
        // own provider.
        map.setLocationSource(this);
        // Repeats the refresh done in onStart, because onStart can run before the map exists, and
        // its map-dependent steps are skipped then.
        updateMapPosition();
        updateShareIntent();
        updateFriends();
    }
    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        // Create an intent filter for the "my location changed" events and tell Android to deliver those events to our
        // receiver
        IntentFilter intentFilter = new IntentFilter();
        // Must match the action string checked in FragmentLocationReceiver.onReceive.
        intentFilter.addAction("com.mellator.common.location.LOCATION_UPDATE");
        receiver = new FragmentLocationReceiver();
        getActivity().registerReceiver(receiver, intentFilter);

        // Get an instance of the location manager
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are returned, so a disabled provider's stale fix is never used
        // here.
        List<String> providers = lm.getProviders(true);

        // Get a provider
        Location location = null;
        // Walks the providers from last to first and keeps the first non-null last-known fix. If
        // none has a fix, currentLocation becomes null, and map updates wait for the first
        // broadcast.
        for (int i = providers.size() - 1; i >= 0; i--) {
            // Trying to get the last known location from this provider
            location = lm.getLastKnownLocation(providers.get(i));
            // If succeeded, stop trying
            if (location != null) break;
        }
        currentLocation = location;

        // Each run asks LocationService for one fix, using the GPS and network providers with a
        // timeout of 60 * 1000 = 60000 ms each. The result comes back as the broadcast registered
        // above.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "TrackingFragment - updating timer");

                Bundle extras = new Bundle();
                // The parameter object is built on the extras bundle, which is then attached to
                // the service intent, so the settings travel with the request.
                LocationPollerParameter parameter = new LocationPollerParameter(extras);
                parameter.setProviders(new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER});
                parameter.setTimeouts(new int[]{60 * 1000, 60 * 1000});
                parameter.setIntentToBroadcastOnCompletion(new Intent());


                Intent intent = new Intent(getActivity(), LocationService.class);
                intent.putExtras(extras);
                LocationService.requestLocation(getActivity(), intent);
            }
        };

        // The null check keeps a second timer from starting. onStop and onDestroy cancel the timer
        // and set it to null, so the next onStart schedules a fresh one with delay 0, then every
        // Util.ONE_MINUTE.
        if (updateTimer == null) {
            // not running yet - start the timer
            updateTimer = new Timer();
            updateTimer.schedule(task, 0, Util.ONE_MINUTE); // Run every 60 sec
        }

        // Uses the last-known fix found above; the map parts are skipped if the map is not ready
        // yet.
        updateMapPosition();
        updateShareIntent();
        updateFriends();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // MapView requires its host to forward lifecycle events; onPause, onDestroy and
        // onLowMemory forward the others.
        mapView.onResume();
        PrefsUtil.registerListener(getActivity(), preferenceChangeListener);
        updateFollowMeHomeButton();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        mapView.onPause();
        // Detaches this fragment as the map's location source while paused. The map is null until
        // onMapReady, which never comes without Google Play services.
        if (map != null) {
            map.setLocationSource(null);
        }
        paused = true;
        Log.i(TAG, "Remove handler");
        // Cancels a pending poll. A request already in flight still completes but does not
        // reschedule, because paused is now true.
        updateFriendsHandler.removeCallbacks(updateFriendsRunnable);
        PrefsUtil.unRegisterListener(getActivity(), preferenceChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is normally already cancelled in onStop; the null check makes this second
        // cancel a no-op.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        } // Kill the position poller timer
        mapView.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that does not implement OnModifyFavoritesListener fails here with a
        // ClassCastException.
        onModifyFavoritesListener = (OnModifyFavoritesListener) activity;
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        // Location polling runs only while the fragment is started; onStart creates a new timer
        // and task.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        } // Kill the position poller timer
        // Unregister for position updates (if not already done)
        if (receiver != null) getActivity().unregisterReceiver(receiver);

        super.onStop();
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Reads the stored flag on every call, so the icon is right whichever path changed it. Needs
     * trackingButton, which exists only after onCreateView.
     */
    private void updateFollowMeHomeButton() {
        if (PrefsUtil.isFollowMeHome(getActivity())) {
            trackingButton.setImageResource(R.drawable.track_me_enabled);
        } else {
            trackingButton.setImageResource(R.drawable.track_me_disabled);
        }
    }

    /**
     * A single stored instance lets removeCallbacks in onPause cancel exactly what was posted.
     */
    private final Runnable updateFriendsRunnable = new Runnable() {
        @Override
        public void run() {
            updateFriends();
        }
    };

    /**
     * Starts a loop: each server response is parsed and drawn, then schedules this method again
     * one minute later unless the fragment is paused.
     */
    private void updateFriends() {
        Log.i(TAG, "updateFriends in 1");
        SafetureApplication sa = (SafetureApplication) getActivity().getApplicationContext();
        ServerProxy sp = sa.getServerProxy();
        sp.getPositionsFromFriends().done(new DoneCallback<JSONObject>() {
            @Override
            public void onDone(JSONObject result) {
                Log.i(TAG, "updateFriends result: " + result.toString());
                ArrayList<FriendPosition> newFriendPositions = new ArrayList<>();
                friends = new ArrayList<>();
                try {
                    // Expected shape: "friends" maps each phone-number key to an object with a
                    // "followMeHome" string, a "name" and a "positions" array of objects whose
                    // "latitude" and "longitude" are strings.
                    JSONObject jsonFriends = result.optJSONObject("friends");
                    if (jsonFriends != null) {
                        JSONArray friendPhoneNumbers = jsonFriends.names();
                        // For an empty object names() is null, but length() is 0, so the loop
                        // never reads it.
                        for (int i = 0; i < jsonFriends.length(); i++) {
                            String phoneNumber = friendPhoneNumbers.getString(i);
                            JSONObject jsonFriend = jsonFriends.getJSONObject(phoneNumber);
                            String followMeHome = jsonFriend.getString("followMeHome");
                            // Any non-empty string counts as active; for example "x" gives true
                            // and "" gives false.
                            boolean isFollowMeHome = (followMeHome.length() > 0);
                            JSONArray jsonPositions = jsonFriend.getJSONArray("positions");
                            ArrayList<LatLng> positions = new ArrayList<>();
                            // Positions keep server order, and addFriendsOnMap treats the last one
                            // as the current position.
                            for (int p = 0; p < jsonPositions.length(); p++) {
                                JSONObject jsonPosition = jsonPositions.getJSONObject(p);
                                String longitudeString = jsonPosition.getString("longitude");
                                String latitudeString = jsonPosition.getString("latitude");
                                // A malformed coordinate throws NumberFormatException, which the
                                // JSONException catch below does not handle.
                                Double longitude = Double.parseDouble(longitudeString);
                                Double latitude = Double.parseDouble(latitudeString);
                                positions.add(new LatLng(latitude, longitude));
                            }
                            String displayName = jsonFriend.getString("name");
                            FriendPosition friendPosition = new FriendPosition();
                            friendPosition.displayName = displayName;
                            friendPosition.positions = positions;
                            newFriendPositions.add(friendPosition);

                            SharedFriend sf = new SharedFriend();
                            sf.name = displayName;
                            sf.followMeHome = isFollowMeHome;
                            friends.add(sf);

                        }
                    }
                } catch (JSONException e) {
                    // A JSON error stops the parse at that friend. Friends parsed before it stay
                    // in both lists, and the method carries on with them.
                    e.printStackTrace();
                }
                // Logs the size of the previous list, because the swap below has not happened yet.
                Log.i(TAG, "updateFriends result 2 size: " + friendPositions.size());
                // ArrayList equality compares elements with FriendPosition.equals, so an unchanged
                // parse keeps the old list instance.
                if (!friendPositions.equals(newFriendPositions)) {
                    friendPositions = newFriendPositions;
                    Log.d(TAG, "New friend positions size: " + friendPositions.size());
                }
                // With no friends, addFriendsOnMap is skipped, so markers from an earlier draw
                // stay on the map.
                if (friendPositions.size() > 0) {
                    addFriendsOnMap();
                }
                Log.i(TAG, "updateFriends result 3");
                // onPause sets paused, which ends the loop. onStart and onMapReady call
                // updateFriends again to restart it.
                if (!paused) {
                    updateFriendsHandler.postDelayed(updateFriendsRunnable, Util.ONE_MINUTE);
                }
            }
        });
    }

    /**
     * Does nothing before the map is ready. For each friend it removes the markers recorded under
     * that name, then adds one marker per position.
     */
    private void addFriendsOnMap() {
        if (map != null && friendPositions != null) {
            for (FriendPosition friendPosition: friendPositions) {
                String displayName = friendPosition.displayName;
                if (friendMarkers.containsKey(displayName)) {
                    List<Marker> markers = friendMarkers.get(displayName);
                    for (Marker m : markers) {
                        m.remove();
                    }
                }
                int numPositions = friendPosition.positions.size();
                ArrayList<Marker> markers = new ArrayList<>();
                // Example: three positions give i = 0 and 1 as trail-icon markers and i = 2, which
                // equals numPositions - 1, as the azure marker.
                for (int i = 0; i < numPositions; i++) {
                    LatLng position = friendPosition.positions.get(i);
                    MarkerOptions mo;
                    // Change color for current position
                    if (i < numPositions - 1) {
                        mo = new MarkerOptions().position(position).title(displayName).icon(BitmapDescriptorFactory.fromResource(R.drawable.trail));
                    } else {
                        mo = new MarkerOptions().position(position).title(displayName).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
                    }
                    Marker marker = map.addMarker(mo);
                    markers.add(marker);
                }
                // Replaces the entry, so the next call removes exactly the markers added here.
                friendMarkers.put(displayName, markers);
            }
        }
    }

    /**
     * Runs only when both the map and a device fix exist. map.clear removes every marker,
     * including friends' markers, which addFriendsOnMap then redraws from friendPositions.
     */
    private void updateMarkers() {
        if (map != null && currentLocation != null) {
            // Remove the old markers
            map.clear();
            addFriendsOnMap();
        }
    }
    /**
     * Method for updating the map. This will synchronize the show position and the GUI components (the map view and the
     * location list) with the given list of positions.
     */
    private void updateMapPosition() {
        // Nothing happens until both a fix and the map exist.
        if (currentLocation != null && map != null) {
            // Update our markers based on new position
            updateMarkers();

            // Update the map GUI object (with current position)
            if (onLocationChangedListener != null) {
                onLocationChangedListener.onLocationChanged(currentLocation);
            }

            // Center the map based on a potential new position for the device
            LatLng latLng;
            // Center on our own position if nothing else is indicated
            int zoomLevel = 10;
            // The camera follows the device exactly when no friend name has been set.
            boolean zoomMyLocation = false;
            if (displayName == null) {
                zoomMyLocation = true;
            }

            if (zoomMyLocation) {
                // Reads the position from the map's my-location layer, not from currentLocation.
                // When the layer has none, latLng stays null and the camera does not move.
                Location myLocation = map.getMyLocation();
                if (myLocation != null) {
                    latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    zoomLevel = 10;
                } else {
                    Log.e(TAG, "myLocation is null");
                    latLng = null;
                }

            } else {
                // Centre on position of the person in focus
                if (friendMarkers.containsKey(displayName)) {
                    // If the friend has no entry yet, the method returns without moving the
                    // camera. An empty list shows a toast and clears displayName, so the next
                    // update centres on the device. Otherwise the last marker, the friend's
                    // current position, becomes the target.
                    List<Marker> markers = friendMarkers.get(displayName);
                    if (markers.size() == 0) {
                        Toast toast = Toast.makeText(getActivity(), "Missing location for friend...", Toast.LENGTH_LONG);
                        toast.show();
                        displayName = null;
                        return;
                    }
                    Marker marker = markers.get(markers.size() - 1);
                    latLng = marker.getPosition();
                } else {
                    return;
                }
            }

            if (latLng != null) {

                // Both branches zoom to level 10.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel);
                map.animateCamera(cameraUpdate);
            }
        }
    }

    /**
     * Inflates the menu and sets up the share action.
     *
     * @param menu         Menu to add items to
     * @param menuInflater Menu inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The share provider gets an intent built from the current fix now; updateShareIntent
        // keeps it current afterwards.
        menuInflater.inflate(R.menu.position, menu);

        MenuItem item = menu.findItem(R.id.action_share);
        // The cast requires the action_share item in the position menu to use a support
        // ShareActionProvider.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        shareActionProvider.setShareIntent(getShareIntent());
        super.onCreateOptionsMenu(menu, menuInflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;
        // Passes the friends list built from the latest server response to the host activity.
        if (item.getItemId() == R.id.action_add_friends) {
            onModifyFavoritesListener.onOpenFavoritesFragment(friends);
            r = true;
        } else {
            r = super.onOptionsItemSelected(item);
        }
        return r;

    }

    /**
     * Share the current location
     *
     * @return Send intent
     */
    private Intent getShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // Without a fix, no position text is formatted. With one, latitude and longitude fill the
        // message's two format arguments in that order.
        String text = "";
        if (currentLocation != null) {
            text = String.format(getResources().getString(R.string.share_position_message),
                    currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    /**
     * Called after each new fix. Before the menu exists, shareActionProvider is null, and
     * onCreateOptionsMenu then sets the intent itself.
     */
    private void updateShareIntent() {
        Intent shareIntent = getShareIntent();
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Value object compared in updateFriends. Equality covers the name, the position list and the
     * enclosing fragment instance, so entries from different fragment instances never match.
     */
    public class FriendPosition {
        List<LatLng> positions;
        String displayName;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Mixes in the outer fragment's hash, consistent with equals also comparing
            // getOuterType.
            result = prime * result + TrackingFragment.this.hashCode();
            result = prime * result + ((displayName == null) ? 0 : displayName.hashCode());
            result = prime * result + ((positions != null) ? positions.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            FriendPosition other = (FriendPosition) obj;
            // Entries made by different TrackingFragment instances are unequal even with the same
            // name and positions.
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (displayName == null) {
                if (other.displayName != null)
                    return false;
            } else if (!displayName.equals(other.displayName))
                return false;
            if (positions == null) {
                if (other.positions != null)
                    return false;
            } else if (!positions.equals(other.positions))
                return false;
            return true;
        }

        /**
         * Gives equals access to the other object's enclosing instance.
         */
        private TrackingFragment getOuterType() {
            return TrackingFragment.this;
        }
    }

    /**
     * Stores the listener that the map uses to receive our position.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        Log.v(TAG, "active called");
        onLocationChangedListener = listener;
    }

    /**
     * Deactivate the provider.
     */
    @Override
    public void deactivate() {
        Log.v(TAG, "deactivate called");

        onLocationChangedListener = null;
    }

    /**
     * An inner class so it can write currentLocation and call the fragment's update methods.
     * onStart registers it and onStop unregisters it.
     */
    public class FragmentLocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.mellator.common.location.LOCATION_UPDATE")) {
                // The broadcast carries no location, so the latest fix is read from
                // LocationService. A null result is ignored, which keeps the previous fix.
                Location location = LocationService.getLocation();
                if (location != null) {
                    currentLocation = location; // The location could be null in some cases (if no location is available)
                    updateMapPosition();
                    updateShareIntent();
                }
            }
        }
    }
}
