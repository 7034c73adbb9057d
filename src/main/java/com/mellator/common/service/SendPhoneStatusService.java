package com.mellator.common.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.mellator.common.SafetureApplication;
import com.mellator.common.model.PhoneStatus;
import com.mellator.common.server.ServerHelper;
import com.mellator.common.server.ServerProxy;
import com.google.code.microlog4android.Logger;

/**
 * <p>
 *  An {@link IntentService} subclass for sending the phone status and updating the SMS
 *  filter and SMS status in an asynchronous task request in
 * a service on a separate handler thread. To start this service, use {@code Context.startService}. The
 * {@code Intent} is handled and stopped self when it has finished.
 * */
public class SendPhoneStatusService extends IntentService {
	
	private static final String TAG = "SendPhoneStatusService";
	
	private static final String LOCK_NAME_STATIC = "com.mellator.common.service.sendphonestatusservice";
	/**
	 * One wake lock for all instances, created lazily. Its name differs from the one in
	 * CheckCountryService, so the two locks are separate.
	 */
	private static volatile PowerManager.WakeLock lockStatic = null;
	
	private Logger logger;
	
	/** Proxy for server communication - obtained from the application */
	private ServerProxy proxy;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public SendPhoneStatusService() {
		super("SendPhoneStatusService");
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two locks. The lock is not
	 * reference counted, so a single release frees it.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
			lockStatic.setReferenceCounted(false);
		}

		return(lockStatic);
	}

	@Override
	public void onCreate() {
		logger = ((SafetureApplication) getApplication()).getLogger();
		proxy = ((SafetureApplication) getApplication()).getServerProxy();
		logger.debug("SendPhoneStatusService - onCreate");
		super.onCreate();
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
	protected void onHandleIntent(Intent intent) {

		logger.debug("SendPhoneStatusService - onHandleIntent");
		
		// All three steps run in order under the wake lock: status, then SMS filter, then SMS
		// status. When the server fails, sendPhoneStatus alone holds the lock for about three
		// minutes.
		ServerHelper helper = new ServerHelper(logger, proxy);
		
		// Acquire the Power Lock
		PowerManager.WakeLock lock = getLock(this);
    	
		// Make sure to not let the system sleep while the server communication goes on
    	lock.acquire();
    	
    	// Send the phone status
		helper.sendPhoneStatus(this, PhoneStatus.createAndInitialize(this, false));

		// Update SMS match filter from server
		helper.updateSmsMatchFilter(this);
		
		// Update SMS status on the server
		helper.sendSmsStatus(this);
		
		// Release the Power Lock
		lock.release();
	}

}
