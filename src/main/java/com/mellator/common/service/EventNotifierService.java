package com.mellator.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.mellator.common.SafetureApplication;
import com.mellator.common.server.GwsServerException;
import com.mellator.common.server.ServerHelper;
import com.mellator.common.server.ServerProxy;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.google.code.microlog4android.Logger;

import java.util.ArrayList;

/**
 * A plain Service: the work runs in an AsyncTask, and onPostExecute stops the service.
 */
public class EventNotifierService extends Service {
	
	private static final String TAG = "EventNotifierService";

	private Logger logger;
	
	/** Proxy for server communication - obtained from the application */
	private ServerProxy proxy;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		proxy = ((SafetureApplication) getApplication()).getServerProxy();
		logger = ((SafetureApplication) getApplication()).getLogger();
		logger.debug("EventNotifierService - onCreate");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		logger.debug("EventNotifierService - onDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logger.debug("EventNotifierService - onStartCommand - flags = " + flags + ", startId = " + startId);

		// Each start command launches its own task, which keeps the network calls off the main
		// thread.
		new CheckEventsTask().execute((Void[]) null);

		return super.onStartCommand(intent, flags, startId);
	}

	private class CheckEventsTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
		@Override
		protected ArrayList<Integer> doInBackground(Void... arg0) {
			logger.debug("EventNotifierService - doInBackground");

			// Be sure to not crash the app if events cannot be verified - empty array means nothings has changed.
			ArrayList<Integer> newReceiverMessageKeys = new ArrayList<Integer>();

			// If the client is not yet initialized we do nothing
			if (!PrefsUtil.getInitialized(EventNotifierService.this)) { return newReceiverMessageKeys; }
			
			// Create server helper
			ServerHelper helper = new ServerHelper(logger, proxy);

			// A server failure is logged, and the empty list is returned; onPostExecute treats
			// that as no change.
			try {
				// Fetch and persist the messages if the message MD5 value has changed since last time
				newReceiverMessageKeys = helper.checkEventUpdatesAndPersist(EventNotifierService.this);
				logger.debug("EventNotifierService - newReceiverMessageKeys:" + newReceiverMessageKeys.size());
				
			} catch (GwsServerException e) {
				Util.logException(logger, e);
			}

			return newReceiverMessageKeys;
		}

		@Override
		protected void onPostExecute(ArrayList<Integer> result) {
			// Runs on the main thread after doInBackground, which never returns null.
			logger.debug("EventNotifierService - onPostExecute - result = " + result.toString());

			// A broadcast goes out only when at least one message key is new.
			if (result.size() > 0) {
				// New update events were fetched, let activities know so they can update UI
				logger.debug("EventNotifierService - New event - Broadcast intent!");
				Intent broadcastIntent = new Intent();
				
				// Convert arraylist to array for intent extras
				int[] newReceiverMessageKeys = new int[result.size()];
				for (int i = 0; i < newReceiverMessageKeys.length; i++) {
					newReceiverMessageKeys[i] = result.get(i);
				}
				broadcastIntent.setAction("com.mellator.common.ACTION_BROADCAST_NEW_EVENT");
				// Receivers must read the int[] under this exact extra name.
				broadcastIntent.putExtra("newReceiverMessageKeys", newReceiverMessageKeys);
				// An ordered broadcast reaches receivers one at a time by priority, and any
				// receiver can abort further delivery.
				EventNotifierService.this.sendOrderedBroadcast(broadcastIntent, null);
			}

			super.onPostExecute(result);

			// Stop this service.  This will cause the Service to call onDestroy().
			stopSelf();
		}
	}
}
