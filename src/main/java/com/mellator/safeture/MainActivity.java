/*
 * Hosts the app's main screen: a navigation drawer whose items swap fragments into one frame, plus
 * callbacks from child fragments that push detail screens onto the back stack. Every drawer screen
 * except the emergency one goes through a gate that shows a no-internet screen when offline, or a
 * registration or subscription-extension screen when the application state calls for one. A
 * connectivity receiver and the pause/resume callbacks share the resume state and the remembered
 * wanted fragment, so a screen hidden while offline is restored once the connection returns,
 * either at once or on the next resume. On create it also schedules background checks, starts
 * location updates, loads alert and local-news data and may offer a battery-optimizer dialog. On
 * each resume it asks for location services if they are off and refreshes the GCM token.
 */
package com.mellator.safeture;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.mellator.common.ApplicationState;
import com.mellator.common.SafetureApplication;
import com.mellator.common.alarm.AlarmHandler;
import com.mellator.common.model.Message;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.service.SimDetectorService;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.app.BatteryOptimizeInfo;
import com.mellator.safeture.app.ConsumerApplication;
import com.mellator.safeture.location.LocationHandler;
import com.mellator.safeture.model.Region;
import com.mellator.safeture.server.ServerHelper;
import com.mellator.safeture.ui.ExtendSubFragment;
import com.mellator.safeture.ui.NoInternetFragment;
import com.mellator.safeture.ui.RegisterPhoneNrFragment;
import com.mellator.safeture.ui.emergency.EmergencyFragment;
import com.mellator.safeture.ui.guide.GuideFragment;
import com.mellator.safeture.ui.home.AlertsFragment;
import com.mellator.safeture.ui.home.CountryCardFragment;
import com.mellator.safeture.ui.home.IncidentWebFragment;
import com.mellator.safeture.ui.home.LocalNewsFragment;
import com.mellator.safeture.ui.home.WebFragment;
import com.mellator.safeture.ui.position.ContactsFragment;
import com.mellator.safeture.ui.position.FavoriteItemFragment;
import com.mellator.safeture.ui.position.FavoritesFragment;
import com.mellator.safeture.ui.position.SharedFriend;
import com.mellator.safeture.ui.position.TrackingFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Child fragments reach the activity through these listener interfaces, so the activity alone
 * decides which fragment fills the frame and what goes on the back stack.
 */
public class MainActivity extends AppCompatActivity implements TrackingFragment.OnModifyFavoritesListener,
        FavoritesFragment.OnAddFavoritesListener,
        FavoritesFragment.OnSetDisplayNameListener,
        OnModifyFavoritesItemListener,
        WebFragment.OnOpenWebListener {

    public static FragmentManager fragmentManager;

    /**
     * Drives the drawer icon; the back stack listener switches it between the drawer indicator and
     * the up arrow, and onPostCreate syncs its state.
     */
    public ActionBarDrawerToggle actionBarDrawerToggle;
    private FrameLayout frame;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private LinearLayout fullcontainer;
    private DrawerLayout drawerLayout;
    /**
     * Set only when the tracking screen is opened from the drawer and cleared on any other drawer
     * choice, so setDisplayName forwards names only while that drawer-opened screen is the current
     * one.
     */
    private TrackingFragment trackingFragment = null;
    /**
     * Screen the user last asked for. setFragment(fragment, false) leaves it alone, so the
     * no-internet screen never replaces it and the receiver or onResume can show it again later.
     */
    private Fragment wantedFragment;
    private ConsumerApplication consumerApplication;
    /**
     * Filled in priority order by showBatteryOptimizationDialog; the first entry that is callable
     * on the device wins.
     */
    private List<BatteryOptimizeInfo> batteryOptList = new ArrayList<>();
    private BatteryOptimizeInfo foundBatteryOptimizer = null;
    /**
     * Sender ID and scope are passed as they stand to InstanceID.getToken in registerInBackground.
     */
    protected String SENDER_ID = "YOUR_GCM_SENDER_ID";
    protected String SCOPE = "GCM";

    private static final String TAG = "MainActivity";
    /**
     * Request code handed to GoogleApiAvailability.getErrorDialog when Play Services needs a
     * user-resolvable fix.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Starts as RESUMED so the setFragment call made during onCreate may clear the back stack.
     */
    private ResumeState resumeState = ResumeState.RESUMED;

    /**
     * Tracks whether fragment changes are allowed right now. RESUMED means they are applied at
     * once. PAUSED means the activity is in the background. POP means connectivity came back while
     * paused, and onResume must clear the back stack and restore the wanted screen.
     */
    private enum ResumeState {
        RESUMED, PAUSED, POP
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        consumerApplication = (ConsumerApplication)getApplicationContext();

        Log.d(TAG, "Creating server proxy");

        // Both persisted downloading flags are reset to false each time the activity is created,
        // before any download is started below.
        PrefsUtil.setDownloadingAlerts(getApplicationContext(), false);
        PrefsUtil.setDownloadingNews(getApplicationContext(), false);


        // Schedules the repeating country and event checks, starts repeated location updates and
        // the SIM detector service on every create of this activity.
        AlarmHandler.registerCheckCountryAlarm(this);
        AlarmHandler.registerCheckEventsAlarm(this);
        LocationHandler.startRepeatedLocationUpdates(this);
        startService(new Intent(this, SimDetectorService.class));


        // The layout must be inflated before any of the findViewById lookups below.
        setContentView(R.layout.activity_main);
        // The region receiver is local to the app and the connectivity receiver is system-wide;
        // onDestroy unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(localBroadcastReceiver, new IntentFilter("com.mellator.common.REGION_CHANGED"));
        registerReceiver(globalBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        frame = (FrameLayout) findViewById(R.id.frame);
        navigationView = (NavigationView) findViewById(R.id.navigation);

        // Each drawer choice closes the drawer and routes through setFragment, which records the
        // choice as the wanted fragment and applies the internet and registration gates.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                Log.d(TAG, "setNavigationItemSelectedListener: " + menuItem.toString());

                drawerLayout.closeDrawers();
                // Clear the tracking fragment on drawer navigation
                trackingFragment = null;
                switch ((menuItem.getItemId())) {
                    case R.id.incidents:
                        setFragment(new AlertsFragment());
                        break;
                    case R.id.regioninfo:
                        setFragment(new CountryCardFragment());
                        break;
                    case R.id.localnews:
                        setFragment(new LocalNewsFragment());
                        break;
                    case R.id.emergency:
                        // Need to store current wanted fragment in case an extend or
                        // re-registration is required
                        wantedFragment = new EmergencyFragment();
                        // Emergency skips the internet check and the back stack clear, so it stays
                        // reachable offline; this matches the connectivity receiver, which keeps
                        // only the emergency item enabled when the connection is lost.
                        if (!showRegisterExtendIfNeeded()) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.frame, new EmergencyFragment());
                            transaction.commitAllowingStateLoss();
                        }
                        break;
                    case R.id.tracking:
                        // The reference is kept so setDisplayName can reach this instance.
                        trackingFragment = new TrackingFragment();
                        setFragment(trackingFragment);
                        break;
                    case R.id.settings:
                        // Settings is opened at its top level; the NONE value tells
                        // SettingsFragment not to jump to a sub page.
                        Bundle bundle = new Bundle();
                        // No sub page to be opened
                        bundle.putSerializable("navigateTo", SettingsFragment.NavigateTo.NONE);
                        Fragment fragment = new SettingsFragment();
                        fragment.setArguments(bundle);
                        setFragment(fragment);
                        break;
                    case R.id.guide:
                        setFragment(new GuideFragment());
                        break;

                }
                return true;
            }
        });

        fullcontainer = (LinearLayout) findViewById(R.id.fullcontainer);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // Moves the content beside the drawer and tilts it as the drawer opens. For a 300
                // px drawer at slideOffset 0.5, the container shifts to x = 150 and turns to
                // rotationY -2.5 degrees; fully open gives x = 300 and -5 degrees.
                fullcontainer.setX(drawerView.getWidth() * slideOffset);
                fullcontainer.setRotationY(-5 * slideOffset);

                int length = navigationView.getMenu().size();

                for (int i = 0; i < length; i++) {


                }


            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // A transparent scrim leaves the shifted content undimmed while the drawer is open.
        drawerLayout.setScrimColor(Color.TRANSPARENT);

        // The toggle delivers toolbar navigation clicks here only while its drawer indicator is
        // disabled, which the back stack listener below does whenever entries exist, so a click
        // pops one entry.
        actionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count > 0) {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });


        // Keeps the toolbar icon matched to the back stack depth; for example, after
        // onOpenFavoritesFragment the count is 1 and the up arrow replaces the drawer icon, and
        // after popping back to 0 the drawer icon returns.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {

                // Reflect changes in actionbar. Enabled and disabled home button
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count == 0) {
                    // Show the arrow drawer icon on the top left
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
                } else {
                    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        });

        // The alerts screen is the starting choice; because it goes through setFragment, an
        // offline or unregistered state shows its gate screen instead while alerts stays
        // remembered as wanted.
        setFragment(new AlertsFragment());
        // init starts the first alert and local-news download.
        init();

        ActionBar actionBar = getSupportActionBar();
        // The subtitle starts from the stored custom country's ISO code and is later updated by
        // the REGION_CHANGED receiver.
        actionBar.setSubtitle(Region.getInstance(this).getRegionNameByISO(PrefsUtil.getCustomCountry(this).getIsoCode()));

        showBatteryOptimizationDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers registered in onCreate are released here so they do not outlive the
        // activity.
        unregisterReceiver(globalBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the activity state is restored so the drawer icon matches whether the
        // drawer is open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    public boolean onSupportNavigateUp() {

        Log.i(TAG, "onSupportNavigateUp");

        // Up navigation pops one back stack entry, the same as a toolbar navigation click.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onBackPressed() {

        // The no-internet screen is found by the tag that showNoInternetIfNeeded gives it; back
        // then closes the activity instead of popping to a screen that still needs the connection.
        if (getSupportFragmentManager().findFragmentByTag("NoInternet") != null) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shortcut that also records the fragment as the wanted one.
     */
    private void setFragment(Fragment fragment) {
        setFragment(fragment, true);
    }

    /**
     * Order matters: the wanted fragment is recorded first, the stack is cleared, then the
     * internet gate runs before the registration gate, and the given fragment is committed only if
     * neither gate took the frame. When offline, for example, the no-internet screen appears but
     * the requested fragment stays remembered for the connectivity receiver.
     */
    private void setFragment(Fragment fragment, boolean updateWanted) {
        if (updateWanted) {
            wantedFragment = fragment;
        }

        // popBackStack throws once the state has been saved, so the stack is only cleared while
        // RESUMED. POP_BACK_STACK_INCLUSIVE with a null name pops every entry.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && resumeState == ResumeState.RESUMED) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        if (!showNoInternetIfNeeded()) {
            if (!showRegisterExtendIfNeeded()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame, fragment);
                transaction.commitAllowingStateLoss();
            }
        }

    }

    /**
     * Returns true after committing the registration screen for NON_REGISTERED or the extension
     * screen for OUT_OF_SUBSCRIPTION; for any other state it commits nothing and returns false.
     */
    private boolean showRegisterExtendIfNeeded() {
        boolean returnValue = false;
        SafetureApplication application = (SafetureApplication) getApplicationContext();
        ApplicationState.State applicationState = application.getApplicationState().state();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();


        if (applicationState == ApplicationState.State.NON_REGISTERED) {
            Fragment fragment = new RegisterPhoneNrFragment();
            transaction.replace(R.id.frame, fragment);
            transaction.commit();
            returnValue = true;

        } else if (applicationState == ApplicationState.State.OUT_OF_SUBSCRIPTION) {
            Fragment fragment = new ExtendSubFragment();
            transaction.replace(R.id.frame, fragment);
            transaction.commit();
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Returns true after committing a no-internet screen tagged "NoInternet" when the application
     * state reports no connection; onBackPressed relies on that tag.
     */
    private boolean showNoInternetIfNeeded() {
        boolean returnValue = false;

        SafetureApplication application = (SafetureApplication) getApplicationContext();
        if (!application.getApplicationState().haveInternetConnection()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new NoInternetFragment();
            transaction.replace(R.id.frame, fragment, "NoInternet");
            transaction.commitAllowingStateLoss();
            returnValue = true;

        }

        return returnValue;
    }

    /**
     * Sets the toolbar subtitle to the region name looked up from the ISO code carried in the
     * broadcast extra.
     */
    private BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "localBroadcastReceiver: " + intent.getAction().toString());
            if (intent.getAction().equals("com.mellator.common.REGION_CHANGED")) {
                ActionBar actionBar = getSupportActionBar();
                actionBar.setSubtitle(Region.getInstance(MainActivity.this).getRegionNameByISO(
                        intent.getStringExtra("com.mellator.common.EXTRA_REGION_KEY")));
            }

        }
    };

    /**
     * Reacts to connectivity changes. Online enables every drawer item and, if resumed, clears the
     * stack and shows the wanted fragment again; if paused it only marks POP for onResume. Offline
     * disables all items but emergency and shows the no-internet screen, turning a pending POP
     * back to PAUSED. For example, paused, then online (POP), then offline (PAUSED), then resume
     * restores nothing, as the connection is gone.
     */
    private BroadcastReceiver globalBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Connection changed");

            SafetureApplication safetureApp = (SafetureApplication) getApplicationContext();
            if (safetureApp.getApplicationState().haveInternetConnection()) {

                for (int i = 0; i < navigationView.getMenu().size(); i++) {
                    navigationView.getMenu().getItem(i).setEnabled(true);
                }

                // This test passes only for RESUMED, the one state in which fragment transactions
                // are applied at once.
                if (!(resumeState == ResumeState.PAUSED || resumeState == ResumeState.POP)) {
                    Log.d(TAG, "ResumeState: " + String.valueOf(resumeState));
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    // setFragment runs the gates again, so an unregistered or expired state still
                    // gets its gate screen rather than the wanted fragment.
                    setFragment(wantedFragment);
                } else {
                    resumeState = ResumeState.POP;
                }

            } else {

                for (int i = 0; i < navigationView.getMenu().size(); i++) {
                    if (navigationView.getMenu().getItem(i).getItemId() != R.id.emergency) {
                        navigationView.getMenu().getItem(i).setEnabled(false);
                    }
                }

                // Passing false keeps the wanted fragment; while the state still reports no
                // connection, showNoInternetIfNeeded inside setFragment commits its own tagged
                // no-internet screen.
                setFragment(new NoInternetFragment(), false);

                if (resumeState == ResumeState.POP) {
                    resumeState = ResumeState.PAUSED;
                }

            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The receivers stay registered while paused, so connectivity broadcasts still arrive and
        // must see this state to defer their work.
        resumeState = ResumeState.PAUSED;
        Log.d(TAG, "PAUSED!!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Carries out what the connection receiver deferred while paused: the back stack is
        // cleared and the wanted screen replaces the NoInternet screen.
        if (resumeState == ResumeState.POP) {
            // The stack is popped here by hand because setFragment, called while the state is
            // still POP, skips its own stack clear.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            setFragment(wantedFragment);
        }

        // Switched to RESUMED only after the deferred restore, so the stack clear skip in
        // setFragment applies during it.
        resumeState = ResumeState.RESUMED;
        Log.d(TAG, "RESUMED!!");
        checkLocationService();
        // Make sure GCM is running
        registerGcm();
    }

    /**
     * Check that we have Google Play Services configured and use the registration_id that we get
     * from it to register with Safeture
     *
     * @return true
     */
    private boolean registerGcm() {

        Log.i(TAG, "registerGcm");

        // A failed Play Services check does not stop the token request; its result is only added
        // to the stored error text.
        boolean playServiceOk = checkPlayServices();
        registerInBackground(playServiceOk);

        return true;
    }

    /**
     * Fetches the GCM token on a background thread, collects any problems into one error string
     * saved through PrefsUtil, then on the UI thread sends the token to the server only when it
     * differs from the stored registration ID. An empty or null token is logged and nothing else
     * changes. A token equal to the stored one is not sent again.
     */
    private void registerInBackground(final boolean playServiceOk) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {

                StringBuffer gcmStringErrors = new StringBuffer();
                String msg;

                // Record errors only if there is a problem
                if (!playServiceOk) {
                    gcmStringErrors.append("GooglePlayService ok: " + playServiceOk + " ");
                }

                try {
                    InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
                    msg = instanceID.getToken(SENDER_ID, SCOPE);
                    if (msg == null) {
                        gcmStringErrors.append("Google GCM getToken is null!");
                    }
                    // Stored even when empty, so a successful fetch with Play Services available
                    // overwrites any earlier error text.
                    PrefsUtil.setErrorGCM(getApplicationContext(), gcmStringErrors.toString());
                } catch (IOException ex) {

                    gcmStringErrors.append("Google GCM getToken err: " + ex.toString());
                    PrefsUtil.setErrorGCM(getApplicationContext(), gcmStringErrors.toString());
                    msg = null;
                }
                return msg;
            }

            @Override
            protected void onPostExecute(final String regId) {
                if (regId == null || regId.length() == 0) {
                    Log.e(TAG, "registerInBackground Received Google gcm token is not correct!");
                } else {
                    // Reset the system error
                    PrefsUtil.setErrorGCM(getApplicationContext(), "");

                    String currentRegId = PrefsUtil.getRegistrationId(getApplicationContext());
                    if (!currentRegId.equals(regId)) {
                        SafetureApplication application = (SafetureApplication) getApplicationContext();

                        final ServerProxy serverProxy = application.getServerProxy();
                        serverProxy.setRegistrationId(regId).done(new DoneCallback<JSONObject>() {

                            @Override
                            public void onDone(JSONObject result) {
                                // The new ID is saved only after the server accepts it, so a
                                // failed upload leaves the old ID stored and the next onResume
                                // tries again.
                                PrefsUtil.setRegistrationId(getApplicationContext(), regId);
                            }

                        }).fail(new FailCallback<Throwable>() {
                            @Override
                            public void onFail(Throwable result) {
                                Log.e(TAG, "registerInBackground setRegistrationId on server failed");
                            }
                        });
                    } else {
                        Log.e(TAG, "registerInBackground Local Google gcm token is up to date!");
                    }
                }
            }
        }.execute();
    }

    /**
     * Checks if and where the Google Play Services APK is installed
     *
     * @return true if the google play is installed, will display a dialog if it is not or need update.
     */
    private boolean checkPlayServices() {

        boolean ok = false;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

        int result = googleAPI.isGooglePlayServicesAvailable(this);

        if (result != ConnectionResult.SUCCESS) {

            if (googleAPI.isUserResolvableError(result)) {

                // The dialog's resolution is started with PLAY_SERVICES_RESOLUTION_REQUEST as its
                // request code.
                Dialog errorDialog = googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST);

                if (errorDialog != null) {
                    errorDialog.show();
                } else {

                    new AlertDialog.Builder(this)
                            .setIcon(R.drawable.notification_logo)
                            .setTitle("Google Play Services")
                            .setCancelable(true)
                            .setMessage(String.format("Something went wrong (Errorcode: " + result + "). Please make sure that you have the Play Store installed and that you are connected to the internet.", getString(R.string.app_name)))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }


            } else {

                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.notification_logo)
                        .setTitle("Google Play Services")
                        .setCancelable(true)
                        .setMessage(String.format("Something went wrong (Errorcode: " + result + "). Please make sure that you have the Play Store installed (and your device supports it) and that you are connected to the internet.", getString(R.string.app_name)))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Only the non-resolvable branch closes the activity when the user
                                // confirms.
                                finish();

                            }
                        })
                        .show();
            }
        } else {
            Log.i(TAG, "checkPlay ok");
            ok = true;
        }

        return ok;
    }


    /**
     * Startup data work; it currently consists of the first alert and news reload.
     */
    private void init() {

        reloadAlertsAndLocalNews();
    }


    /**
     * Offers to open a vendor battery-manager screen so background work is not cut short. Three
     * entries are tried in order, and only the first one callable on this device is used; nothing
     * is shown when the stored preference says not to show it or no entry is callable.
     */
    private void showBatteryOptimizationDialog() {

        // Each time this method is called, add any battery optimizing software to the list.

        // @formatter:off
        batteryOptList.add(new BatteryOptimizeInfo(
                this,
                "com.samsung.android.sm",
                "ui.battery.BatteryActivity",
                getString(R.string.samsung_battery_title),
                getString(R.string.samsung_battery_info),
                getString(R.string.samsung_battery_button),
                true,
                true
        ));

        batteryOptList.add(new BatteryOptimizeInfo(
                this,
                "com.huawei.systemmanager",
                "optimize.process.ProtectActivity",
                getString(R.string.huawei_battery_title),
                getString(R.string.huawei_battery_info),
                getString(R.string.huawei_battery_button),
                true,
                true
        ));

        batteryOptList.add(new BatteryOptimizeInfo(
                this,
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity",
                getString(R.string.samsung_battery_title_2),
                getString(R.string.samsung_battery_info_2),
                getString(R.string.samsung_battery_button_2),
                false,
                false
        ));

        // @formatter:on

        if (PrefsUtil.showBatteryOptimizationDialog(getApplicationContext())) {

            // Iterate over the list of battery optimizers.
            // Use the first found that exists on the phone.
            for (BatteryOptimizeInfo batteryOptimizeInfo : batteryOptList) {
                // isCallable decides per entry whether its target screen can be opened on this
                // phone.
                if (batteryOptimizeInfo.isCallable()) {
                    foundBatteryOptimizer = batteryOptimizeInfo;
                    break;
                }
            }

            if (foundBatteryOptimizer != null) {
                AppCompatCheckBox neverShowAgainCheckBox = new AppCompatCheckBox(this);
                neverShowAgainCheckBox.setText(R.string.never_show_again);

                neverShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checked means the dialog should not be shown again
                        PrefsUtil.setBatteryOptimizationDialog(getApplicationContext(), !isChecked);
                    }
                });

                // Pick the dialog of the first found battery optimizer software
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.notification_logo)
                        .setTitle(foundBatteryOptimizer.getTitle())
                        .setMessage(String.format(foundBatteryOptimizer.getInfo(), getString(R.string.app_name)))
                        .setView(neverShowAgainCheckBox)
                        .setPositiveButton(foundBatteryOptimizer.getButton(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the battery-manager screen described by the chosen entry.
                                foundBatteryOptimizer.startActivity();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }

        }
    }

    /**
     * Opens the favorites list for the given friends.
     */
    @Override
    public void onOpenFavoritesFragment(List<SharedFriend> friends) {
        FavoritesFragment favoritesFragment = new FavoritesFragment();
        favoritesFragment.setFriends(friends);
        // Added to the back stack under a name so back or up returns to the tracking screen;
        // commitAllowingStateLoss lets it commit even after the state has been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, favoritesFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("FavoritesFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Opens a single favorite.
     *
     * @param contactId Contact displayed in the view.
     */
    @Override
    public void onOpenFavoriteItem(long contactId) {
        Log.d(TAG, "open favorites item for contactid: " + contactId);
        FavoriteItemFragment favoriteItemFragment = new FavoriteItemFragment();
        favoriteItemFragment.setContactId(contactId);

        // Same back stack handling as the favorites list, keyed by this fragment's name.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, favoriteItemFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("FavoriteItemFragment")
                .commitAllowingStateLoss();
    }

    @Override
    public void onOpenAddContactFragment() {
        ContactsFragment contactsFragment = new ContactsFragment();
        // This transaction uses commit, which throws if the activity state has already been saved.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, contactsFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("ContactsFragment")
                .commit();
    }


    /**
     * Refreshes alert and local-news data as a chain: region data is invalidated, the state is set
     * to DOWNLOADING, the region ID is read for the custom country, events are checked and
     * persisted, then local news is loaded and written to a private file. Each network outcome
     * ends in DOWNLOADED or FAILED followed by an ALERT_DATA_CHANGED broadcast so screens can
     * reload.
     */
    public void reloadAlertsAndLocalNews() {

        final SafetureApplication safetureApp = ((SafetureApplication) getApplicationContext());

        final ServerProxy serverProxy = safetureApp.getServerProxy();

        final ServerHelper sh = new ServerHelper(safetureApp.getLogger(), serverProxy);
        // Invalidated first so the region lookup below works on fresh data rather than a cached
        // copy.
        Region.getInstance(this).invalidateData();

        Log.d(TAG, "Trying to get regionId for: " + PrefsUtil.getCustomCountry(this).getIsoCode());
        safetureApp.getApplicationState().downloadState = ApplicationState.DownloadState.DOWNLOADING;
        try {
            // getString throws JSONException when the region object has no "regionId" key, which
            // lands in the catch at the end.
            final String regionId = Region.getInstance(this).getRegionByISO(PrefsUtil.getCustomCountry(this).getIsoCode()).getString("regionId");

            sh.checkEventUpdatesAndPersist(this, regionId).done(new DoneCallback<ArrayList<Message>>() {
                @Override
                public void onDone(ArrayList<Message> result) {
                    // News is requested only after the event update succeeds, so a failed event
                    // check never starts the news download.
                    serverProxy.loadLocalNewsForRegion(regionId).done(new DoneCallback<JSONObject>() {
                        @Override
                        public void onDone(JSONObject result) {

                            try {
                                // The file name is keyed by ISO code, for example
                                // localnews_SE.json for "SE"; MODE_PRIVATE replaces any earlier
                                // file of that name.
                                FileOutputStream outputStream = openFileOutput("localnews_" + PrefsUtil.getCustomCountry(getApplicationContext()).getIsoCode() + ".json", Context.MODE_PRIVATE);
                                outputStream.write(result.toString().getBytes("UTF-8"));
                                outputStream.close();

                                // DOWNLOADED is set only after the file has been written and
                                // closed.
                                safetureApp.getApplicationState().downloadState = ApplicationState.DownloadState.DOWNLOADED;
                                Intent updateIntent = new Intent("com.mellator.common.ALERT_DATA_CHANGED");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                            } catch (Exception e) {
                                safetureApp.getApplicationState().downloadState = ApplicationState.DownloadState.FAILED;
                                Intent updateIntent = new Intent("com.mellator.common.ALERT_DATA_CHANGED");
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                            }
                        }
                    }).fail(new FailCallback<Throwable>() {
                        @Override
                        public void onFail(Throwable result) {
                            // A failed news request is reported as a failed news write.
                            safetureApp.getApplicationState().downloadState = ApplicationState.DownloadState.FAILED;
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.mellator.common.ALERT_DATA_CHANGED"));
                        }
                    });
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    SafetureApplication safetureApp = ((SafetureApplication) getApplicationContext());
                    safetureApp.getApplicationState().downloadState = ApplicationState.DownloadState.FAILED;
                    Intent updateIntent = new Intent("com.mellator.common.ALERT_DATA_CHANGED");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateIntent);
                }
            });
        } catch (JSONException e) {
            // A missing region ID marks the download FAILED without sending a broadcast.
            safetureApp.getApplicationState().downloadState = ApplicationState.DownloadState.FAILED;
        }
    }

    @Override
    public void onOpenWebFragment(String url) {
        // Shows the URL in an incident web view pushed onto the back stack under "WebFragment".
        IncidentWebFragment incidentWebFragment = new IncidentWebFragment();
        incidentWebFragment.setUrl(url);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, incidentWebFragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("WebFragment")
                .commit();
    }

    @Override
    public void setDisplayName(String displayName) {
        // Names are dropped unless the tracking screen was opened from the drawer and no other
        // drawer choice has been made since.
        if (trackingFragment != null) {
            trackingFragment.setPositionDisplayName(displayName);
        }
    }

    /**
     * Location services are needed for user positioning on the map view.
     * Asks the user to enable them if no location provider is enabled.
     */
    private void checkLocationService() {
        if (!haveLocationService()) {

            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setMessage(getString(R.string.no_location_services));
            // The positive button opens the system location source settings; the negative button
            // only dismisses the dialog.
            d.setPositiveButton(getString(R.string.open_location_services), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(i);
                }
            });
            d.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            d.show();

        }

    }

    /**
     * True when the GPS or the network provider is enabled; for example, GPS off and network on
     * gives true. An exception from either check is swallowed, so any provider not yet read counts
     * as disabled.
     */
    private boolean haveLocationService() {
        boolean gps = false;
        boolean network = false;
        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }
        Log.d(TAG, "gps: " + ((gps == true) ? "true" : "false") + " network: " + ((network == true) ? "true" : "false"));

        return gps | network;
    }
}
