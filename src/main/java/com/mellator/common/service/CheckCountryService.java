package com.mellator.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.mellator.common.SafetureApplication;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.server.GwsServerException;
import com.mellator.common.server.ServerHelper;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.CurrentCountryUtil;
import com.mellator.common.util.PrefsUtil;
import com.google.code.microlog4android.Logger;

/**
 * <p>
 *  An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. To start this service, use {@code Context.startService}. The
 * {@code Intent} is handled and stopped self when it has finished. It checks whether the phone
 * is in a new country and reports the phone status if so.
 * */
public class CheckCountryService extends IntentService {
	
	private static final String TAG = "CheckCountryService";

	private static final String LOCK_NAME_STATIC = "com.mellator.common.service.CheckCountryService";
	
	/**
	 * One wake lock for all instances, created lazily by getLock. It is separate from the
	 * SendPhoneStatusService lock because the name differs.
	 */
	private static volatile PowerManager.WakeLock lockStatic = null;
	
	private Logger logger;

	/** Proxy for server communication - obtained from the application */
	private ServerProxy proxy;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public CheckCountryService() {
		super("CheckCountryService");
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two locks.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			// Not reference counted, so a single release frees the lock however many acquires came
			// before it.
			lockStatic.setReferenceCounted(false);
		}

		return(lockStatic);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		proxy = ((SafetureApplication) getApplication()).getServerProxy();
		logger = ((SafetureApplication) getApplication()).getLogger();
		logger.debug("CheckCountryService - onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		logger.debug("CheckCountryService - onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("CheckCountryService - onStartCommand - flags = " + flags + ", startId = " + startId);
		super.onStartCommand(intent, flags, startId);
		// The system redelivers the intent if the process is killed before its handling finishes.
		return START_REDELIVER_INTENT;
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 */
	@Override
	final protected void onHandleIntent(Intent intent) {
		checkForNewCountry();
	}
	
	private void checkForNewCountry() {
		// Only do the below if the service has initialized
		if (PrefsUtil.getInitialized(this)) {
			// Check that we have the API password stored, otherwise fetch from server
			if (PrefsUtil.getApiPassword(this).equals("")) {
				// Fetched only when empty. On a network failure the value stays empty, so the next
				// run tries again.
				try {
					String apiPassword = proxy.getApiPassword();
					PrefsUtil.setApiPassword(this, apiPassword);
				} catch (GwsServerException e) {
					e.printStackTrace();
				}
			}
			
			// Check that we have the SMS password stored, otherwise fetch from server
			if (PrefsUtil.getSmsPassword(this).equals("")) {
				// Same rule as the API password: fetched only when empty, and retried on the next
				// run after a failure.
				try {
					String smsPassword = proxy.getSmsPassword();
					PrefsUtil.setSmsPassword(this, smsPassword);
				} catch (GwsServerException e) {
					e.printStackTrace();
				}
			}
			// Update the rest of the configuration
			CurrentCountryUtil currentCountryUtil = new CurrentCountryUtil(this);
			
			// Nothing below runs unless the country changed. The country info is updated before
			// the status object is built.
			if (currentCountryUtil.isNewCountry()) {
				// Create server helper
				ServerHelper helper = new ServerHelper(logger, proxy);

				// Make sure to update the country Info
				currentCountryUtil.updateCountryInfo();

				// Create phone status object with current phone status
				PhoneStatus phoneStatus = PhoneStatus.createAndInitialize(this, false);

				// Acquire the Power Lock
				PowerManager.WakeLock lock = getLock(this.getApplicationContext());
	        	
				// Make sure to not let the system sleep while the servre communication goes on
	        	lock.acquire();

	        	// Send the phone status
	        	helper.sendPhoneStatus(this, phoneStatus);

	        	// Release the Power Lock
	        	lock.release();
	        	
				// Force refresh of event notifier service after update.
				Intent startEventNotifierServiceIntent = new Intent(this, EventNotifierService.class);
				// Started only after a country change, and only once sendPhoneStatus has returned,
				// which can take about three minutes when the server fails.
				startService(startEventNotifierServiceIntent);
				
			}
		}
	}
}
