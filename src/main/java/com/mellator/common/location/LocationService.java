/*
 * Fetches a device location on demand. requestLocation takes a shared partial wake lock and starts
 * the service with an Intent whose extras follow LocationPollerParameter. Each start runs a
 * PollerThread that tries providers in order, each under its own timeout, and collects recent,
 * plausible fixes until six arrive or the last provider is done. It then broadcasts the most
 * accurate fix to this package with action LOCATION_UPDATE, releases the lock and stops the
 * service. The latest fix stays in static fields, so the static getters can serve it outside a
 * poll.
 */
package com.mellator.common.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import com.mellator.common.SafetureApplication;
import com.mellator.common.util.Util;
import com.google.code.microlog4android.Logger;

import java.util.ArrayList;

public class LocationService extends Service {
    private static final String LOCK_NAME_STATIC = "com.mellator.safeture.location.common.LocationPoller";
    private static final String TAG = "LocationService";
    /**
     * Created once per process by getLock and shared by every poll; because it is reference
     * counted, each acquire needs its own release before the device may sleep.
     */
    private static volatile PowerManager.WakeLock lockStatic = null;
    /**
     * Written by poller threads on every accepted fix and read by the static getters; it lasts for
     * the life of the process.
     */
    private static Location currentLocation;
    /**
     * Baseline for the speed check, set only when a poll collects six samples.
     */
    private static Location previousLocation;
    private Logger logger;

    /**
     * Intent after Location is retrieved.
     */
    public static final String LOCATION_UPDATE = "com.mellator.common.location.LOCATION_UPDATE";

    private LocationManager locationManager;

    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context
                    .getApplicationContext().getSystemService(
                            Context.POWER_SERVICE);

            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    LOCK_NAME_STATIC);
            lockStatic.setReferenceCounted(true);
        }

        return (lockStatic);
    }

    /**
     * The lock is taken before startService so the device stays awake until the poller runs;
     * PollerThread.onPostExecute releases it. The given Intent is retargeted at this service and
     * keeps its extras as the poll parameters.
     */
    public static void requestLocation(Context context, Intent intentExtras) {
        PowerManager.WakeLock lock = getLock(context.getApplicationContext());
        lock.acquire();
        intentExtras.setClass(context, LocationService.class);
        context.startService(intentExtras);
    }

    /**
     * The Intent must carry extras, since the wrapper reads directly from that Bundle.
     */
    public static LocationPollerParameter getParametersFromIntent(Intent startIntent) {
        return new LocationPollerParameter(startIntent.getExtras());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return (null);
    }

    @Override
    public void onCreate() {
        // The application object must be a SafetureApplication, or this cast throws
        // ClassCastException.
        logger = ((SafetureApplication) getApplication()).getLogger();
        logger.debug("LocationService - onCreate");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags,
                              int startId) {
        logger.debug("LocationService - onStartCommand");
        PowerManager.WakeLock lock = getLock(this.getApplicationContext());

        // After requestLocation the lock is already held, so no count is added. A redelivered
        // Intent, or a start without requestLocation, takes its own count, which the single
        // release in onPostExecute balances.
        if (!lock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
            lock.acquire();
        }

        LocationPollerParameter params = getParametersFromIntent(intent);

        // Each start command gets its own thread; concurrent polls share the static location
        // fields and the lock.
        PollerThread thread = new PollerThread(lock, locationManager, params);
        thread.start();

        // return START_REDELIVER_INTENT so if this process dies before
        // onStartCommand() completes, the process will be restarted with
        // the same intent, redelivered to onStartCommand()
        return (START_REDELIVER_INTENT | START_NOT_STICKY);
    }

    // Not currently unregistering on destroy, but probably should.
    private class PollerThread extends HandlerThread {
        /**
         * Accepted fixes from the current provider only, because tryNextProvider replaces the
         * list.
         */
        private ArrayList<Location> sampleLocations;
        /**
         * Built in the field initializer on the thread that constructs PollerThread, here the
         * service's main thread, so onTimeout runs on that looper rather than this thread's.
         */
        private Handler handler = new Handler();
        private PowerManager.WakeLock lock = null;
        private LocationManager locationManager;
        /**
         * Index into the parallel providers and timeouts arrays.
         */
        private int providerIndex = 0;   // Current providerIndex
        private LocationPollerParameter locationPollerParameter;

        /**
         * Fires when the current provider's timeout passes without six samples.
         */
        private Runnable onTimeout = new Runnable() {
            @Override
            public void run() {
                logger.debug("LocationService timeoutHandler");

                // give up on this provider
                locationManager.removeUpdates(locationListener);
                prepareNextProvider();
            }
        };

        /**
         * Registered from onLooperPrepared without a Looper argument, so its callbacks run on this
         * thread's looper.
         */
        private LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                logger.debug("LocationService onLocationChanged");
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                float accuracy = location.getAccuracy();
                long time = location.getTime();
                String provider = location.getProvider();
                logger.debug("LocationService long:" + longitude + " lat:" + latitude + " accuracy:" + accuracy + " time:" + time + " provider:" + provider);

                // Fixes older than 5 minutes are dropped and do not count as samples.
                if (time < System.currentTimeMillis() - Util.FIVE_MINUTES) {
                    // We do not want to send outdated locations.
                    logger.debug("LocationService - position too old skipping update.");
                } else {
                    // Metres per second, computed in whole numbers.
                    long speed = 0;

                    // Calculating the speed - location waves
                    if (previousLocation != null) {
                        logger.debug("LocationService - previousLocation:" + previousLocation);
                        long distance = Math.round(location.distanceTo(previousLocation));
                        // Both divisions are integer divisions: 1500 ms becomes 1 s, and 900 m
                        // over 2 s gives 450 m/s, which fails the check below.
                        long elapsedSeconds = Math.round((location.getTime() - previousLocation.getTime()) / 1000);

                        // Fixes taken within the same second keep speed 0 and are accepted.
                        if (elapsedSeconds > 0) {
                            speed = Math.round(distance / elapsedSeconds);
                        }
                    }

                    // A jump faster than 400 m/s from the baseline is discarded as implausible.
                    if (speed > 400) {
                        logger.debug("LocationService - Travelling too fast!");
                    } else {
                        logger.debug("LocationService - Speed:" + speed);
                        // Updated on every accepted fix, so getLocation reflects the newest fix
                        // even during a poll.
                        currentLocation = location;
                        sampleLocations.add(location);

                        // Six accepted fixes end the poll early; cancelling the timeout keeps
                        // prepareNextProvider from running as well.
                        if (sampleLocations.size() >= 6) {
                            logger.debug("LocationService - Location sample done!");

                            handler.removeCallbacks(onTimeout);

                            // Advances only here, so the speed check compares against the last fix
                            // of the previous complete poll.
                            previousLocation = location;
                            doLocationBroadcast();
                            PollerThread.this.quit();
                        }
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                logger.debug("LocationService onProviderDisabled:" + provider);

                // Cancels this provider's timeout before switching, so the timeout does not
                // advance the index a second time.
                handler.removeCallbacks(onTimeout);
                prepareNextProvider();
            }

            @Override
            public void onProviderEnabled(String provider) {
                logger.debug("LocationService onProviderEnabled:" + provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                logger.debug("LocationService onStatusChanged:" + provider + " status:" + status);
            }
        };

        /**
         * The constructor runs on the service's main thread and uses the service's logger.
         */
        PollerThread(PowerManager.WakeLock lock, LocationManager locationManager, LocationPollerParameter locationPollerParameter) {
            super("PollerThread");

            this.lock = lock;
            this.locationManager = locationManager;
            this.locationPollerParameter = locationPollerParameter;
            logger.debug("LocationService PollerThread()");
        }

        /**
         * The timeouts array length is the provider count. With two timeouts, leaving index 0
         * tries index 1, and leaving index 1 broadcasts and quits the looper.
         */
        private void prepareNextProvider() {
            logger.debug("LocationService - prepareNextProvider");
            if (providerIndex == locationPollerParameter.getTimeouts().length - 1) {
                logger.debug("LocationService - prepareNextProvider doLocationBroadcast");
                // We've completed our last iteration
                doLocationBroadcast();
                logger.debug("LocationService - prepareNextProvider end");
                PollerThread.this.quit();
                return;
            }

            // Go to next iteration
            ++providerIndex;
            tryNextProvider();
        }

        private void tryNextProvider() {
            sampleLocations = new ArrayList<Location>();

            logger.debug("LocationService - tryNextProvider providerIndex:" + providerIndex + " timeout:" + locationPollerParameter.getTimeouts()[providerIndex] + " provider:" + locationPollerParameter.getProviders()[providerIndex]);
            // The timeout is posted before the enabled check, so a disabled provider still waits
            // out its full timeout.
            handler.postDelayed(onTimeout, locationPollerParameter.getTimeouts()[providerIndex]);

            if (locationManager.isProviderEnabled(locationPollerParameter.getProviders()[providerIndex])) {
                locationManager.requestLocationUpdates(
                        locationPollerParameter.getProviders()[providerIndex], 0, 0, locationListener);
            } else {
                logger.error("LocationService -tryNextProvider provider not enabled");
            }
        }

        /**
         * The completion Intent is copied, then the lowest accuracy value among the last
         * provider's samples is chosen, starting from currentLocation's own. For example, with
         * current 20 and samples 35, 12 and 15, the fix with 12 wins. With no fix at all, nothing
         * is sent.
         */
        public void doLocationBroadcast() {
            Intent intent = new Intent(locationPollerParameter.getIntentToBroadcastOnCompletion());

            logger.debug("LocationService" + "class:" + String.valueOf(intent.getClass()));

            // A sample must be strictly more accurate than the current fix to replace it.
            float currentAccuracy = 0;

            if (currentLocation != null) {
                currentAccuracy = currentLocation.getAccuracy();
            }

            // Find the most accurate location available
            for (Location myLocation : sampleLocations) {
                logger.debug("LocationService - SampleLocation: " + myLocation);

                if (myLocation.getAccuracy() < currentAccuracy) {
                    currentLocation = myLocation;
                    currentAccuracy = myLocation.getAccuracy();
                    logger.debug("LocationService - Changing current location to accuracy:" + currentAccuracy);
                }
            }

            if (currentLocation != null) {
                Bundle bundle = new Bundle();
                LocationPollerResult result = new LocationPollerResult(bundle);
                result.setLocation(currentLocation);
                result.setForceUpdate(locationPollerParameter.getForceUpdate());
                intent.putExtras(bundle);

                // Limits delivery to this app and replaces any action the caller set with
                // LOCATION_UPDATE.
                intent.setPackage(getPackageName());
                intent.setAction(LOCATION_UPDATE);
                sendBroadcast(intent);
                logger.debug("LocationService" + "Sending to intent:" + intent);
            }
        }

        /**
         * Starts with the provider at index 0.
         */
        protected void onPreExecute() {
            logger.debug("LocationService onPreExecute");
            tryNextProvider();
        }

        protected void onPostExecute() {
            logger.debug("LocationService onPostExecute");

            // Stops listener callbacks before the lock is released.
            locationManager.removeUpdates(locationListener);

            if (lock.isHeld()) {
                lock.release();
            }

            // Still held while other polls hold counts, so the service stops only after the last
            // outstanding release.
            if (!lock.isHeld()) {
                onUnlocked();
            }
        }

        protected void onUnlocked() {
            logger.debug("LocationService onUnlocked");

            stopSelf();
            logger.debug("LocationService stopself done");
        }

        @Override
        protected void onLooperPrepared() {
            logger.debug("LocationService onLooperPrepared");

            // If starting the first provider throws, cleanup runs before the exception propagates.
            try {
                onPreExecute();
            } catch (RuntimeException e) {
                logger.error("PollerThread Exception onLooperPrepared()");
                onPostExecute();
                throw e;
            }
        }

        @Override
        public void run() {
            logger.debug("LocationService run()");

            try {
                // Runs the looper until quit is called after the broadcast.
                super.run();
            } finally {
                onPostExecute();
            }
        }
    }

    /**
     * Null before any fix is accepted, and possibly stale after.
     */
    public static Location getLocation() {
        return currentLocation;
    }

    /**
     * Returns a location but only if it is not older than 5 minutes - else it
     * will return null!
     */
    public static Location getLocationNotOlderThan5Minutes() {
        // get min millis
        long minMillis = System.currentTimeMillis() - Util.FIVE_MINUTES;

        // check if the location is older than that
        if ((currentLocation != null)
                && (currentLocation.getTime() > minMillis)) {
            // Returned only when its fix time is strictly after now minus five minutes.
            return currentLocation;
        }

        // no valid location
        return null;
    }
}
