/*
 * Receives the repeating alarm broadcasts that AlarmHandler schedules and starts the matching
 * background service: EventNotifierService for the event check, CheckCountryService for the
 * country check.
 */
package com.mellator.common.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellator.common.SafetureApplication;
import com.mellator.common.service.CheckCountryService;
import com.mellator.common.service.EventNotifierService;
import com.google.code.microlog4android.Logger;

public class AlarmReceiver extends BroadcastReceiver
{
	private static final String TAG = "AlarmReceiver";

	private Logger logger;
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	logger =  ((SafetureApplication)context.getApplicationContext()).getLogger();
    	
        String action = intent.getAction();
        logger.debug(TAG +" - " + "onReceive" + " - Intent action = " + action);

        // Actions are prefixed with the package name, so each is matched by rebuilding the same
        // string AlarmHandler uses; any other action is only logged as an error.
        if (action.equals(context.getPackageName() + AlarmHandler.ALARM_ACTION_CHECK_EVENTS)) {
            Intent startEventNotifierServiceIntent = new Intent(context, EventNotifierService.class);
            context.startService(startEventNotifierServiceIntent);
        }
        else if (action.equals(context.getPackageName() + AlarmHandler.ALARM_ACTION_CHECK_COUNTRY)) {
         Intent startServiceIntent = new Intent(context, CheckCountryService.class);
         context.startService(startServiceIntent);
        }
        else
        	logger.error(TAG +" - " +"Unknown broadcast event");
    }
}
