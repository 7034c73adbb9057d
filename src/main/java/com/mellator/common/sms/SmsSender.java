/*
 * Sends an already built SMS text through the platform SmsManager to a gateway number chosen from
 * a stored JSON map. send picks the gateway from the SIM's MCC and passes it to sendToGateway,
 * which can also be called directly with a known number. A true result only means the text was
 * handed to SmsManager; sent and delivered outcomes come later as broadcasts.
 */
package com.mellator.common.sms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import com.mellator.common.SafetureApplication;
import com.mellator.common.util.PhoneStatusUtil;
import com.mellator.common.util.PrefsUtil;
import com.google.code.microlog4android.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsSender {
    private final static String TAG = "SmsSender";

    private Logger logger;
    private Context context;

    public SmsSender(Context context) {
        this.context = context;
        this.logger = ((SafetureApplication) context.getApplicationContext()).getLogger();
    }

    // Picks the gateway for the SIM's MCC, falling back to the default one
    public boolean send(String text) {
        // The map must hold an mcc object keyed by MCC strings and a default number. If either key
        // is missing, the JSONException is logged and false is returned. For example, SIM MCC 240
        // with 240 listed under mcc picks that number, while an empty or unlisted MCC picks
        // default.
        JSONObject gateways = PrefsUtil.getSmsGateway(context);
        String mcc = PhoneStatusUtil.getSimMcc(context);
        boolean sent = false;
        try {
            String gateway;
            JSONObject mccs = gateways.getJSONObject("mcc");
            if (!mcc.isEmpty() && mccs.has(mcc)) {
                gateway = mccs.getString(mcc);
            } else {
                gateway = gateways.getString("default");
            }

            sent = sendToGateway(gateway, text);
        } catch (JSONException e1) {
            logger.debug("SmsSender - send - gateways: " + e1.getMessage());
            return sent;
        }

        return sent;
    }

    public boolean sendToGateway(String gateway, String text) {
        boolean retval = true;
        logger.debug("SmsSender - send - gateway = " + gateway);
        logger.debug("SmsSender - send - text = " + text);
        logger.debug("SmsSender - send - length:" + text.length());

        if (gateway != null) {
            String SENT = "SMS_SENT";
            String DELIVERED = "SMS_DELIVERED";

            // Both PendingIntents use request code 0, but their actions differ (SMS_SENT and
            // SMS_DELIVERED), so they remain separate broadcasts.
            PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(
                    SENT), 0);

            PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(
                    DELIVERED), 0);

            //---send the SMS---
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(gateway, null, text, sentPI, deliveredPI);
        } else {
            logger.debug("SmsSender - send - SMS can't be sent due to unknown gateway");
            retval = false;
        }
        return retval;
    }
}
