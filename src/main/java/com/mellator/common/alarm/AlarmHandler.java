package com.mellator.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mellator.common.R;
import com.mellator.common.SafetureApplication;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;
import com.google.code.microlog4android.Logger;

/**
 * Schedules repeating broadcasts whose action is the package name plus a suffix, the same string
 * AlarmReceiver matches.
 */
public class AlarmHandler {
	public static final String ALARM_ACTION_CHECK_COUNTRY = ".ACTION_CHECK_COUNTRY";
	public static final String ALARM_ACTION_CHECK_EVENTS = ".ACTION_CHECK_EVENTS";

	private static final String TAG = "AlarmHandler";

	/**
	 * Kept only in memory; the stop methods build the same PendingIntent again, so they also cancel
	 * an alarm that an earlier process registered.
	 */
	private static PendingIntent checkEventsBroadcastIntent;
	private static PendingIntent checkCountryBroadcastIntent;

	/**
	 * The broadcast an alarm sends, built the same way by register and stop. Request code 0 with
	 * FLAG_UPDATE_CURRENT makes re-registering replace the existing alarm instead of adding one;
	 * the two alarms differ by their action.
	 */
	private static PendingIntent alarmBroadcast(Context context, String actionSuffix) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context.getPackageName() + actionSuffix),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	//
	// Set the repeating alarm that checks for new events
	//
	public static void registerCheckEventsAlarm(Context context)
	{
        // Without a receiver key, no alarm is scheduled.
        if(PrefsUtil.getReceiverKey(context) == null) {
            return;
        }

		if(PrefsUtil.getReceiverActive(context))
		{
			Logger logger =  ((SafetureApplication)context.getApplicationContext()).getLogger();
            long interval = PrefsUtil.getUpdateFrequency(context);
            long currentTime = System.currentTimeMillis();
            // The first check fires one interval from now, not immediately.
            long firstTriggerTime = currentTime + interval;
            logger.debug(TAG +" - " + "registerCheckEventsAlarm" + " - interval = " + interval);
            logger.debug(TAG +" - " + "package name: " + context.getPackageName());
            checkEventsBroadcastIntent = alarmBroadcast(context, ALARM_ACTION_CHECK_EVENTS);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // RTC does not wake the device, and inexact repeating lets the system batch the
            // deliveries.
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    firstTriggerTime, interval,
                    checkEventsBroadcastIntent);
		}
	}

	//
	// Stop the repeating alarm that checks for new events
	//
	public static void stopCheckEventsAlarm(Context context)
	{ 		
		Logger logger =  ((SafetureApplication)context.getApplicationContext()).getLogger();
        AlarmManager alarmManagerstop = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        checkEventsBroadcastIntent = alarmBroadcast(context, ALARM_ACTION_CHECK_EVENTS);
        alarmManagerstop.cancel(checkEventsBroadcastIntent);
		logger.debug(TAG +" - " + "stopCheckEventsAlarm");
	}

	//
	// Set the repeating alarm that checks whether the user
	// has changed his current country. 
	//
    public static void registerCheckCountryAlarm(Context context)
    {
    	if(PrefsUtil.getReceiverKey(context) == null) {
    		return;
    	}
    	
        if(PrefsUtil.getReceiverActive(context))
        {
        	SafetureApplication appContext = (SafetureApplication)context.getApplicationContext();
			Logger logger =  appContext.getLogger();
			// The resource is in minutes, e.g. 60 gives 3,600,000 ms; a non-numeric value makes
			// Long.parseLong throw.
			long intervalInMinutes = Long.parseLong(context.getString(R.string.interval_country_change));
            long interval = intervalInMinutes * Util.ONE_MINUTE;
            long currentTime = System.currentTimeMillis();
            long firstTriggerTime = currentTime + interval;
            logger.debug(TAG +" - " + "registerCheckCountryAlarm" + " - interval = " + interval);

            checkCountryBroadcastIntent = alarmBroadcast(appContext, ALARM_ACTION_CHECK_COUNTRY);

            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                                             firstTriggerTime, interval,
                                             checkCountryBroadcastIntent);
        }
    }

    //
    // Stop the repeating alarm that checks whether the user
    // has changed his current country.
    //
    public static void stopCheckCountryAlarm(Context context)
    {
        Logger logger =  ((SafetureApplication)context.getApplicationContext()).getLogger();
        
        AlarmManager alarmManagerstop = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        checkCountryBroadcastIntent = alarmBroadcast(context.getApplicationContext(), ALARM_ACTION_CHECK_COUNTRY);
        alarmManagerstop.cancel(checkCountryBroadcastIntent);
        logger.debug(TAG +" - " + "stopCheckEventsAlarm");
    }
}
