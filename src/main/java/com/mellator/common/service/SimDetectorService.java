package com.mellator.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.mellator.common.SafetureApplication;
import com.mellator.common.util.PhoneStatusUtil;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.google.code.microlog4android.Logger;

public class SimDetectorService extends Service {
	
	@SuppressWarnings("unused")
	private static final String TAG = "SimDetectorService";

	private Logger logger;

	@Override
	public void onCreate() {
		logger = ((SafetureApplication) getApplication()).getLogger();
	
		logger.debug("SimDetectorService - onCreate");
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("SimDetectorService - onStartCommand - flags = " + flags + ", startId = " + startId);

		// A separate thread, because the loop can sleep for up to 30 × (60 s + 10 s) = 35 minutes.
		Thread t = new Thread(new Runnable() {
			
			static final int ONE_MINUTE = 60000;
			static final int TEN_SECOND_INTERVAL = 10000;
			
			@Override
			public void run() {
				// 30 checks, 10 s apart while no SIM is ready (5 minutes in all), or 70 s apart
				// while a ready SIM is unchanged. The loop ends at the first detected switch.
				for (int i = 0; i < 30; i++) {
					if (isSimReady()) {
						try {
							// Sleep for 60 seconds
							Thread.sleep(ONE_MINUTE);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Check whether a new SIM card has been inserted
						if (Util.hasSwitchedSimCard(SimDetectorService.this) && PrefsUtil.isPhoneNumberValid(SimDetectorService.this)) {
							// A switch counts only while the phone number is marked valid.
							logger.debug("SimDetectorService" + "New SIM card");
							
							// No SIM card stored yet - just store the current one
							if (PrefsUtil.getSimCard(SimDetectorService.this).equals("")) {
								// The first SIM seen is only recorded; no flags are reset and no
								// broadcast is sent.
								PrefsUtil.setSimCard(SimDetectorService.this, PhoneStatusUtil.getSimSerialNumber(SimDetectorService.this));
								
								return;
							}
							
							// Set initial data SMSs and valid phone number to false since it needs to be verified again with GSM network
							PrefsUtil.setInitialSmsSent(SimDetectorService.this, false);
							PrefsUtil.setInitialSmsReceived(SimDetectorService.this, false);
							PrefsUtil.setPhoneNumberValid(SimDetectorService.this, false);
							
							PrefsUtil.setSimCard(SimDetectorService.this, PhoneStatusUtil.getSimSerialNumber(SimDetectorService.this));
							
							Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction("com.mellator.common.ACTION_BROADCAST_SIM_CHANGED");
							// An ordered broadcast reaches receivers one at a time by priority,
							// and any receiver can abort further delivery.
							SimDetectorService.this.sendOrderedBroadcast(broadcastIntent, null);

							return;
						}
					}
					
					try {
						// Sleep for 10 seconds
						Thread.sleep(TEN_SECOND_INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		// Each start command starts another thread, including a sticky restart that passes a null
		// intent; the intent is never read.
		t.start();
		
		// START_STICKY flag: Service will be restarted if destroyed - null intent
		return START_STICKY;
	}

	private boolean isSimReady() {	
		
		boolean result = false;
		
		TelephonyManager tm = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
		
		// Only SIM_STATE_READY counts as ready. An absent, locked or unknown SIM counts as not
		// ready.
		if(tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
			result = true;
		}
		
		
		logger.debug("SimDetectorService - isSimReady = " + result);
		
		return result;
	}
	
	@Override
	public void onDestroy() {
		logger.debug("SimDetectorService - onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

}
