/*
 * Builds the SMS text for a phone status report from a PhoneStatus snapshot, in the same frame as
 * the emergency message. The frame is a plain header, then a '#'-terminated field list encrypted
 * with the stored SMS password and the receiver's numeric key, then a checksum character.
 * Free-text fields go through encode, so a literal '#' or '$' cannot split a field. Numeric fields
 * are shortened by base 36 and appended without escaping. The order and count of fields are the
 * wire format, so adding, removing or moving one changes what the receiver reads at every later
 * position.
 */
package com.mellator.common.sms;

import android.content.Context;

import com.mellator.common.model.PhoneStatus;
import com.mellator.common.util.PrefsUtil;
import com.mellator.common.util.Util;

public class PhoneStatusMessage extends SmsMessage {

    private Context context;
    private PhoneStatus phoneStatus;

    public PhoneStatusMessage(Context context, PhoneStatus phoneStatus) {
        this.context = context;
        this.phoneStatus = phoneStatus;
    }

    // Generates the SMS message: plain header, encrypted '#'-delimited fields, one-char checksum
    public String getSmsString() {
        StringBuffer strBuf = new StringBuffer("");
        strBuf.append("RP");
        strBuf.append("1");
        strBuf.append("S");
        strBuf.append("4");
        StringBuffer cryptoBuffer = new StringBuffer("");
        cryptoBuffer.append(encode(Util.truncateToMaxLength(PrefsUtil.getPassword(context), 5))); // Password, first 5 chars only
        cryptoBuffer.append("#");
        // MCC and MNC skip encode; the base-36 conversion happens first and the result is then cut
        // to 3 characters.
        cryptoBuffer.append(Util.truncateToMaxLength(Util.getBase36String(phoneStatus.getNetMcc()), 3)); // mcc base 36, max 3 chars
        cryptoBuffer.append("#");
        cryptoBuffer.append(Util.truncateToMaxLength(Util.getBase36String(phoneStatus.getNetMnc()), 3)); // mnc base 36, max 3 chars
        cryptoBuffer.append("#");
        cryptoBuffer.append(encode(Util.truncateToMaxLength(phoneStatus.getNetIsoCode(), 2))); // iso-code 2 digit nz
        cryptoBuffer.append("#");
        cryptoBuffer.append(Util.truncateToMaxLength(Util.getBase36String(phoneStatus.getCellId()), 10)); // cell-id base 36 number 2,147,483,647 -> ZIK0ZJ
        cryptoBuffer.append("#");
        cryptoBuffer.append(Util.getBase36String(phoneStatus.getLac())); // lac base 36
        cryptoBuffer.append("#");
        // The app version is appended as is, with neither escaping nor a length limit.
        cryptoBuffer.append(phoneStatus.getAppVersion()); // appVersion
        cryptoBuffer.append("#");
        cryptoBuffer.append(encode(Util.truncateToMaxLength(phoneStatus.getPhoneOs(), 12))); // phoneOs
        cryptoBuffer.append("#");
        cryptoBuffer.append(encode(Util.truncateToMaxLength(phoneStatus.getPhoneOsVersion(), 5))); // phoneOsVersion
        cryptoBuffer.append("#");
        // A null longitude leaves an empty field, but its '#' is still written, so the fields
        // after it keep their positions; latitude and accuracy below follow the same rule.
        String longitude = phoneStatus.getLongitude();
        if (longitude != null) {
            cryptoBuffer.append(Util.truncateToMaxLength(Util.truncTo5Decimals(longitude), 10)); // longitude
        }
        cryptoBuffer.append("#");
        String latitude = phoneStatus.getLatitude();
        if (latitude != null) {
            cryptoBuffer.append(Util.truncateToMaxLength(Util.truncTo5Decimals(latitude), 10)); // latitude
        }
        cryptoBuffer.append("#");
        // The accuracy value is sent in base 36 to preserve space.
        String longitudeLatitudeAccuracy = phoneStatus.getLongitudeLatitudeAccuracy();
        if (longitudeLatitudeAccuracy != null) {
            // Conversion happens before truncation, so at most 5 base-36 characters of the
            // accuracy are kept.
            cryptoBuffer.append(Util.truncateToMaxLength(Util.getBase36String(longitudeLatitudeAccuracy), 5));
        }
        cryptoBuffer.append("#");
        cryptoBuffer.append(Util.truncateToMaxLength(Util.getBase36String(phoneStatus.getImsi()), 15)); // imsi base 36
        cryptoBuffer.append("#");
        cryptoBuffer.append(encode(Util.truncateToMaxLength(phoneStatus.getSimIsoCode(), 2))); // simIsoCode 2 chars nz
        cryptoBuffer.append("#");
        cryptoBuffer.append(encode(Util.truncateToMaxLength(phoneStatus.getPhoneModel(), 5))); // phoneModel 5 chars
        cryptoBuffer.append("#");
        // App settings are converted to base 36, cut to 4 characters and only then escaped, so an
        // escaped value can be longer than 4.
        cryptoBuffer.append(encode(Util.truncateToMaxLength(Util.getBase36String(phoneStatus.getAppSettings()), 4)));
        cryptoBuffer.append("#");
        String password = PrefsUtil.getSmsPassword(context);
        // As in the emergency message, a receiver key that is not a decimal int makes parseInt
        // throw out of this method.
        strBuf.append(Util.encryptDataForSms(cryptoBuffer.toString(), password, Integer.parseInt(PrefsUtil.getReceiver(context).getReceiverKey())));
        strBuf.append(calculateChecksum(strBuf));
        return strBuf.toString();
    }
}
