/*
 * Runs as a started, unbound service that, on each start, looks up the region of the stored
 * country, syncs that region's messages through ServerHelper, and, if the sync reports new
 * messages, sends an ordered broadcast carrying their keys. The service stops itself once the sync
 * completes, or when the region lookup fails.
 */
package com.mellator.safeture.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellator.common.SafetureApplication;
import com.mellator.common.model.Message;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.mellator.safeture.model.Region;
import com.mellator.safeture.server.ServerHelper;
import com.google.code.microlog4android.Logger;

import java.util.ArrayList;

import org.jdeferred.DoneCallback;
import org.json.JSONException;

public class EventNotifierService extends Service {

	private ServerProxy proxy;

	/** The logger. */
	private Logger logger;

	private ServerHelper helper;

	/** LOG identifier tag. */
	private static final String TAG = "EventNotifierService";

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is used only through startService.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		// Proxy and logger come from the application object, so the helper shares them with the
		// rest of the app.
		this.proxy = ((SafetureApplication) getApplication()).getServerProxy();
		this.logger = ((SafetureApplication) getApplication()).getLogger();
		this.helper = new ServerHelper(this.logger, this.proxy);
		
		logger.debug("EventNotifierService - onCreate");
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		logger.debug("EventNotifierService - onDestroy");
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("EventNotifierService - onStartCommand - flags = " + flags
				+ ", startId = " + startId);
		try {

			String regionId = Region
					.getInstance(this)
					.getRegionByISO(
							PrefsUtil.getCountry(this).getIsoCode())
					.getString("regionId");
			// The list delivered here has already been pruned by the helper to messages newly
			// added or updated.
			helper.checkEventUpdatesAndPersist(this, regionId).done(
					new DoneCallback<ArrayList<Message>>() {
						@Override
						public void onDone(ArrayList<Message> newReceiverMessages) {
							if (newReceiverMessages.size() > 0) {
								logger.debug("EventNotifierService - New event - Broadcast intent!");
								Intent intent = new Intent();
								// Copies the message keys into a plain array for the broadcast
								// extra.
								int[] keys = new int[newReceiverMessages.size()];
								
								for (int i = 0; i < keys.length; i++) {
									keys[i] = newReceiverMessages.get(i).getKey();
								}
// Runs only when new messages arrive, saving the current country as the custom country.
PrefsUtil.setCustomCountry(EventNotifierService.this, PrefsUtil.getCountry(EventNotifierService.this));
							
								intent.setAction("com.mellator.common.ACTION_BROADCAST_NEW_EVENT");
								intent.putExtra("newReceiverMessageKeys", keys);
								// Ordered, so receivers get the broadcast one at a time and a
								// receiver can stop it from reaching later ones.
								sendOrderedBroadcast(intent, null);
							} 
							stopSelf();

						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
			// Without a region id there is nothing to sync, so the service ends here.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
