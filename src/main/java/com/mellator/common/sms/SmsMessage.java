/*
 * Shared helpers for the SMS builders: escaping of field text before it is joined with '#', and a
 * one-character SHA-1 checksum appended after the encrypted part.
 */
package com.mellator.common.sms;

import com.mellator.common.util.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SmsMessage {

    // Encodes special chars
    protected String encode(String s) {
        // '$' is doubled before '#' is escaped; in the other order the '$' added for each '#'
        // would be doubled as well. For example, a#$ becomes a#$$ and then a$#$$. Null is returned
        // unchanged.
        String result = s;
        if (s != null) {
            result = s.replace("$", "$$").replace("#", "$#");
        }
        return result;
    }

    protected String calculateChecksum(StringBuffer strBuf) {
        byte[] msgDigest = null;
        String result = null;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // getBytes uses the platform default charset. Only the first hex character of the
            // 20-byte digest is kept, and any exception leaves the result null.
            sha.update(strBuf.toString().getBytes());
            msgDigest = sha.digest();

            result = Util.getHexString(msgDigest).substring(0, 1);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
