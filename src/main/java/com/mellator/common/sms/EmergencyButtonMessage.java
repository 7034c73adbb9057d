/*
 * Builds the SMS text for an emergency button event. A fixed plain header comes first. The event's
 * fields are then escaped, joined with '#', and encrypted with the stored SMS password and the
 * receiver's key. A one-character checksum over everything before it ends the text. getSmsString
 * reads the preferences from the Context and the values from the event log afresh on each call, so
 * the result reflects the state at that moment.
 */
package com.mellator.common.sms;

import android.content.Context;

import com.mellator.common.model.EmergencyButtonEventLog;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;

public class EmergencyButtonMessage extends SmsMessage {

    private Context context;
    private EmergencyButtonEventLog emergencyButtonEventLog;

    public EmergencyButtonMessage(Context context, EmergencyButtonEventLog emergencyButtonEventLog) {
        this.context = context;
        this.emergencyButtonEventLog = emergencyButtonEventLog;
    }

    // Generates the SMS message: plain header, encrypted '#'-delimited fields, one-char checksum
    public String getSmsString() {
        // The four header pieces are never encrypted and come before the ciphertext; the status
        // message builds the same header with a different third and fourth piece.
        StringBuffer strBuf = new StringBuffer("");
        strBuf.append("RP");
        strBuf.append("1");
        strBuf.append("E");
        strBuf.append("2");

        // Every field, the last one included, is followed by '#', so each value keeps a fixed
        // position for whoever splits the decrypted text.
        StringBuffer cryptoBuffer = new StringBuffer("");
        cryptoBuffer.append(encode(Util.truncateToMaxLength(PrefsUtil.getPassword(context), 5))); // Password, first 5 chars only
        cryptoBuffer.append("#");

        cryptoBuffer.append(encode(Util.truncateToMaxLength(emergencyButtonEventLog.getNetIsoCode2(), 2)));
        cryptoBuffer.append("#");

        cryptoBuffer.append(encode(Util.truncateToMaxLength(Util.truncTo5Decimals(emergencyButtonEventLog.getLongitude()), 10)));
        cryptoBuffer.append("#");

        cryptoBuffer.append(encode(Util.truncateToMaxLength(Util.truncTo5Decimals(emergencyButtonEventLog.getLatitude()), 10)));
        cryptoBuffer.append("#");

        // The accuracy value is limited to 7 digits and sent in base 36 to preserve space.
        cryptoBuffer.append(encode(Util.getBase36String(Util.truncateToMaxLength(emergencyButtonEventLog.getLongitudeLatitudeAccuracy(), 7))));
        cryptoBuffer.append("#");

        // The button key is a long, written in decimal and then converted to base 36; it is
        // escaped but not truncated, unlike the other fields.
        cryptoBuffer.append(encode(Util.getBase36String(Long.toString(emergencyButtonEventLog.getEmergencyButtonKey()))));
        cryptoBuffer.append("#");

        cryptoBuffer.append(encode(Util.truncateToMaxLength(emergencyButtonEventLog.getEmergencyButtonEventLogId(), 8)));
        cryptoBuffer.append("#");

        String password = PrefsUtil.getSmsPassword(context);
        // The receiver key must parse as a decimal int, otherwise NumberFormatException propagates
        // out of getSmsString and no text is built.
        strBuf.append(Util.encryptDataForSms(cryptoBuffer.toString(), password, Integer.parseInt(PrefsUtil.getReceiver(context).getReceiverKey())));
        // The checksum is computed after the ciphertext is appended, so it covers both header and
        // encrypted block.
        strBuf.append(calculateChecksum(strBuf));
        return strBuf.toString();
    }

}
