/*
 * Works out the app's registration and subscription state from stored preferences and gates
 * features on it. evaluateState derives a State from the receiver key, the phone and SMS flags and
 * the purchase expiry. state() caches that result in currentState and sends a local STATE_CHANGED
 * broadcast when it changes, and every preference change calls state(). While registration is
 * pending, evaluateState starts pollStatus, which queries the server repeatedly, and
 * pollForNewState runs a bounded loop until a required minimum State is reached. mayAccess looks
 * features up in a table by Function and the freshly evaluated State.
 */
package com.mellator.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.google.code.microlog4android.Logger;

import java.util.Date;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;
import org.json.JSONObject;

public class ApplicationState {
    /**
     * Set by poll when its retries run out; pollForNewState clears it before starting a new run.
     */
    private boolean failure = false;

    private State currentState;

    private Context context;
    private ServerProxy proxy;

    /**
     * True from the first status or state poll until a loop stops. statusPollerStart is set only
     * when a run begins, so later polls in the same run don't reset it and evaluateState measures
     * its 30-second limit from the start of the run.
     */
    private boolean statusPollerActive;
    private long statusPollerStart;
    private Logger log;

    private ConnectivityManager cm;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private boolean haveInternetConnection;

    public static final String ALERT_DATA_CHANGED = "com.mellator.common.ALERT_DATA_CHANGED";
    public static final String STATE_CHANGED = "com.mellator.common.STATE_CHANGED";
    public static final String REGION_CHANGED = "com.mellator.common.REGION_CHANGED";
    public static final String DATA_CHANGED = "com.mellator.common.ALERT_DATA_CHANGED";
    public static final String EXTRA_REGION_KEY = "com.mellator.common.EXTRA_REGION_KEY";
    public static final String DOWNLOADING_DATA = "com.mellator.common.DOWNLOADING_DATA";
    public static final String INTERNET_CONNECTION_IS_LOST = "com.mellator.common.INTERNET_CONNECTION_IS_LOST";
    public static final String INTERNET_CONNECTION_IS_BACK = "com.mellator.common.INTERNET_CONNECTION_IS_BACK";
    /**
     * Counts rescheduled polls in the current pollForNewState run; poll gives up once it reaches
     * 6.
     */
    private int connectionTries = 0;
    public DownloadState downloadState = DownloadState.FAILED;

    /**
     * value() is the row index into the mayAccess table, so the order here must match its rows.
     */
    public enum Function {
        LOCAL_NEWS (0),
        ALERT_OVERVIEW (1),
        ALERT_DETAILS (2),
        ALERT_NOTIFICATION (3),
        POSITION_TRACKING (4),
        MAP (5),
        EMERGENCY_NUMBERS (6),
        WELCOME_NOTIFICATIONS (7),
        REGIONS_BREIFS (8),
        REGISTER_PHONENUMBER (9),
        OUT_OF_SUBSCRIPTION (10);

        private int value;
        private Function(int value) { this.value = value; }
        public int value() { return value; }
    };

    /**
     * The values are ordered by progress and poll compares them, so a minimum of REGISTERED is
     * also met by REGISTERED_TRIAL or REGISTERED_PAID; mayAccess uses them as column indexes.
     */
    public enum State {
        INSTALLED (0),
        NON_REGISTERED (1),
        REGISTRATION_PENDING (2),
        REGISTERED (3),
        REGISTERED_TRIAL (4),
        REGISTERED_PAID (5),
        OUT_OF_SUBSCRIPTION (6);

        private int value;
        private State(int value) { this.value = value; }
        public int value() { return value; }
    };

    public static enum DownloadState {
        DOWNLOADED,
        DOWNLOADING,
        FAILED
    };

    /**
     * Expects the application context, which it casts to SafetureApplication for the logger. log
     * and proxy are assigned before the first evaluation because evaluateState may start
     * pollStatus, which uses both; no broadcast is sent for this first state.
     */
    ApplicationState(Context _context, ServerProxy _proxy) {
        context = _context;
        log = ((SafetureApplication)context).getLogger();
        statusPollerActive = false;
        proxy = _proxy;
        currentState = evaluateState();
        haveInternetConnection = true;
        // Every preference change re-evaluates the state; state() broadcasts only when the result
        // differs. The field keeps the listener, which SharedPreferences holds only weakly.
        PrefsUtil.registerListener(context, preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                state();
            }
        });

        cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Asks the system on every call rather than reading the stored flag; true only when an active
     * network exists and is both available and connected.
     */
    public boolean haveInternetConnection() {
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    }

    /**
     * One round fetches days left and then the status, and re-evaluates through state() only after
     * the status call completes, whether it succeeded or failed, so that re-evaluation may also
     * broadcast a change.
     */
    private void pollStatus() {
        log.info("pollStatus: Polling days left");
        if(!statusPollerActive) {
            statusPollerStart = System.currentTimeMillis();
        }
        statusPollerActive = true;
        proxy.getDaysLeft().always(new AlwaysCallback<Integer, Throwable>() {
            @Override
            public void onAlways(Promise.State state, Integer days_left, Throwable throwable) {
                log.info("pollStatus: Polling status");
                proxy.getStatus().always(new AlwaysCallback<JSONObject, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, JSONObject jsonObject, Throwable throwable) {
                        // After the status has been received, we wait 5000ms to poll again.
                        // this is repeated until state() returns something that
                        // is not REGISTRATION_PENDING.

                        if (state() == State.REGISTRATION_PENDING) {
                            // new Handler() binds to the Looper of the thread running this
                            // callback, which must have one.
                            Handler h = new Handler();
                            h.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollStatus();
                                }
                            }, 5000);
                        } else {
                            log.info("pollStatus: Not pending anymore, stop polling status");
                            statusPollerActive = false;
                        }
                    }
                });
            }
        });
    }

    /**
     * Resets the failure flag and retry count, then starts the asynchronous poll loop. Its outcome
     * is reported by a STATE_CHANGED broadcast whose packageName + ".success" extra is true when
     * the minimum state was reached and false when retries ran out.
     */
    public State pollForNewState(final State minimumNewState) {
        failure = false;
        connectionTries = 0;
        poll(minimumNewState);

        if(failure) {
            return null;
        } else {
            return currentState;
        }
    }

    private void poll(final State minimumNewState) {
        log.info("polling for new state");

        if(!statusPollerActive) {
            statusPollerStart = System.currentTimeMillis();
        }
        statusPollerActive = true;
        proxy.getDaysLeft().always(new AlwaysCallback<Integer, Throwable>() {
            @Override
            public void onAlways(Promise.State state, Integer days_left, Throwable throwable) {
                proxy.getStatus().always(new AlwaysCallback<JSONObject, Throwable>() {
                    @Override
                    public void onAlways(Promise.State state, JSONObject jsonObject, Throwable throwable) {
                        // Every completed round counts, whatever the requests returned. Tries 0 to
                        // 5 reschedule, so the seventh round, after six 6-second waits, reports
                        // failure.
                        if(connectionTries == 6) {
                            statusPollerActive = false;
                            Intent intent = new Intent(STATE_CHANGED);
                            intent.putExtra(context.getPackageName() + ".success", false);
                            log.info(context.getPackageName() + ".success");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            failure = true;
                        } else {
                            State newState = evaluateState();
                            // Example: with minimum REGISTERED (3), a result of
                            // REGISTRATION_PENDING (2) waits and polls again, while
                            // REGISTERED_TRIAL (4) ends the loop.
                            if (newState.value() < minimumNewState.value()){
                                Handler h = new Handler();
                                h.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        poll(minimumNewState);
                                    }
                                }, 6000);
                                connectionTries++;
                            } else {
                                log.info("New state!! " + newState.name());
                                // Stored directly rather than through state(), so only the success
                                // broadcast below is sent.
                                currentState = newState;
                                statusPollerActive = false;
                                Intent intent = new Intent(STATE_CHANGED);
                                intent.putExtra(context.getPackageName() + ".success", true);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Besides computing the state, this may clear the initial-SMS-sent flag and may start
     * pollStatus.
     */
    private State evaluateState() {
        State state;
        String key = PrefsUtil.getReceiverKey(context);
        // A null key, or one that parses to 0, means no receiver yet; a non-numeric key makes
        // parseInt throw.
        if(key == null || Integer.parseInt(key) == 0) {
            state = State.INSTALLED;
        } else {
            long nowms = System.currentTimeMillis();
            // Once polling has run for more than 30000 ms since statusPollerStart, the
            // initial-SMS-sent flag is cleared; the pending branch below reads that flag.
            if(statusPollerActive && nowms - statusPollerStart > 30000) {
                PrefsUtil.setInitialSmsSent(context, false);
            }

            if(PrefsUtil.isPhoneNumberValid(context) && PrefsUtil.isInitialSMSReceived(context)) {
                Date paid_until = PrefsUtil.getInAppPurchaseExpiry(context);
                if(paid_until != null) {
                    Date today = new Date();
                    // compareTo > 0 means the expiry is still in the future, so an expiry equal to
                    // now already counts as out of subscription.
                    if(paid_until.compareTo(today) > 0)
                        state = State.REGISTERED_PAID;
                    else
                        state = State.OUT_OF_SUBSCRIPTION;
                } else
                    state = State.REGISTERED_TRIAL;
            }
            else if(PrefsUtil.isInitialSMSSent(context)) {
                // Starting the poller only when none is running keeps a single polling loop, even
                // though every preference change re-evaluates.
                if(!statusPollerActive)
                    pollStatus();
                state = State.REGISTRATION_PENDING;
            }
            else
                state = State.NON_REGISTERED;
        }
        return state;
    }

    /**
     * Re-evaluates, and sends STATE_CHANGED without a success extra only when the state differs
     * from the cached one.
     */
    public State state() {
        State newState = evaluateState();
        if(newState != currentState) {
            currentState = newState;

            Intent intent = new Intent(STATE_CHANGED);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        return currentState;
    }

    public State getCurrentState(){
        return currentState;
    }

    /**
     * Rows follow Function values and columns follow State values, from INSTALLED (0) to
     * REGISTERED_PAID (5). Example: MAP in REGISTERED_TRIAL reads row 5, column 4, which is true.
     * The call to state() may also broadcast a change.
     */
    public boolean mayAccess(Function function) {
        boolean[][] matrix = {
                { false, true,  true,  true,  true,  true  }, // Local news
                { false, true,  true,  true,  true,  true  }, // Alert overview
                { false, false, false, true,  true,  false },  // Alert details
                { false, false, false, true,  true,  false },  // Alert notifications
                { false, true,  true,  true,  true,  true  }, // Position tracking
                { false, false, false, true,  true,  false },  // Map
                { false, false, false, true,  true,  true  }, // Emergency numbers
                { false, false, false, true,  true,  false },  // Welcome notifications
                { false, false, false, true,  true,  false }, // Regions briefs
                { false, true,  true,  false, false, false }, // Register phonenumber
                { false, false, false, false, false, true }  // Out of subscription
        };

        return matrix[function.value()][state().value()];
    }
}
