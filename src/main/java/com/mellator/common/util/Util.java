/*
 * Static helpers for an Android app: microlog4android logging setup, SHA-1 hex identifiers built
 * from stored preferences and the device id, small string and number conversions, and AES
 * encryption of text into Base64 payloads. The logging methods act on a logger the caller passes
 * in. enableFileLogging resets it and attaches file and logcat appenders. disableFileLogging
 * deletes the log file and strips the appenders. For encryption, an IV and salt (random, or
 * derived from the receiver key) go with a PBKDF2-derived key into encryptData, whose output is
 * prefixed with a header and Base64 encoded.
 */
package com.mellator.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.mellator.common.R;
import com.mellator.common.SafetureApplication;
import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.appender.Appender;
import com.google.code.microlog4android.appender.FileAppender;
import com.google.code.microlog4android.appender.LogCatAppender;
import com.google.code.microlog4android.format.PatternFormatter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	private static final String TAG = "Util";

	/** One hour in milliseconds */
	public static final long ONE_HOUR = 60 * 60 * 1000;

	/** One minute in milliseconds */
	public static final long ONE_MINUTE = 60 * 1000;
	/**
	 * The cast makes the product a long; the value is 86,400,000 ms.
	 */
	public static final long ONE_DAY = (long)60 * 60 * 24 * 1000;
	public static final long FIVE_MINUTES = 5 * 60 * 1000;
	
	/**
	 * Returns true only when the file existed and its deletion succeeded, so a missing file gives
	 * false.
	 */
	public static boolean doRemoveLogFile(String filePath, String logFile) {
		boolean retval = false;
		File logFileWithPath = new File(filePath, logFile);
		if (logFileWithPath.exists()) {
			if (logFileWithPath.delete()) {
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Tries the external storage root first; if nothing was deleted there, it looks up
	 * getExternalFilesDir by reflection, so the class also loads on SDKs that lack that method.
	 */
	public static void removeLogFile(Context context, String logFile) {
		File logFileWithPath = Environment.getExternalStorageDirectory();

		if (doRemoveLogFile(logFileWithPath.getAbsolutePath(), logFile)) {
			return;
		}

		// Check if sdk version newer or equal to 8
		if (Integer.valueOf(Build.VERSION.SDK).intValue() >= 8) {

			// if dir is not found well lets search in the getExternalFilesDir
			Class<?> contextClass = Context.class;
			Method method;
			try {
				method = contextClass.getMethod("getExternalFilesDir", new Class[] { String.class });
				// A null type argument asks for the app-specific external files root.
				logFileWithPath = (File)method.invoke(context, new Object[] { null });
				if (logFileWithPath == null) {
					// If still not found, we do not know where the file is
					return;
				}
				else {
					if (!logFileWithPath.exists()) {
						// If still not found, we do not know where the file is
						return;
					}
				}
			} catch (Throwable t) {
				// Any reflection or invocation failure ends the removal silently.
				return;
			}
			doRemoveLogFile(logFileWithPath.getAbsolutePath(), logFile);
		}
	}
	
	public static void enableFileLogging(Context context, Logger logger) {
		// Keep logging to a file with a maximum size; once the
		// maximum is reached the file will be cleared. 
		
		// Since the logger instance is static, we reset it before it is enabled!!!
		logger.resetLogger();
		
		logger.setLevel(Level.DEBUG);

		// Append all logging hereafter to the logFile
		String logPath = context.getString(R.string.log_file);
		// The resource must parse as a long, or NumberFormatException propagates to the caller.
		long maxLogFileSize = Long.parseLong(context.getString(R.string.log_file_size_in_bytes));

		FileAppender fileAppender = new FileAppender();
		fileAppender.setFileName(logPath);
		
		// The size is measured under the external storage root, so log_file is taken as relative
		// to it. With a limit of 100000 and a 100001-byte file, append is false and the file is
		// overwritten.
		if(Util.isFileTooLarge(logPath, maxLogFileSize)) {
			fileAppender.setAppend(false); //If file gets too large, start from the beginning again.
		} else {
			fileAppender.setAppend(true);
		}

		logger.addAppender(fileAppender);

		// Add logcat logging too
		logger.addAppender(new LogCatAppender());

		// So what lets format it a bit special hmm??
		PatternFormatter formatter = new PatternFormatter();
		formatter.setPattern("%d{ISO8601} %P %c - %m %T");

		// Formatters are set after both appenders are added, so the file and logcat appenders
		// share one pattern.
		int size = logger.getNumberOfAppenders();

		// Each appender must have a formatter set
		for (int i = 0; i < size; i++) {
			Appender appender = logger.getAppender(i);
			appender.setFormatter(formatter);
		}
	}
	
	public static void disableFileLogging(Context context, Logger logger) {
		// Remove old logfile
		String logFile = context.getString(R.string.log_file);

		// Remove old logfile
		removeLogFile(context, logFile);

		// Clear existing appenders
		logger.setLevel(Level.ERROR);
		// The level drops to ERROR before the appenders go, so nothing is written until
		// enableFileLogging runs again.
		logger.removeAllAppenders();
	}
	
	public static Logger createLogger(Context context) {
		// Each call resets and reconfigures this logger through enableFileLogging.
		Logger logger = LoggerFactory.getLogger();
		
		Log.e(TAG, "DEBUG");
		enableFileLogging(context, logger);
		
		return logger;
	}

	/**
	 * Logs the message and one DEBUG line per stack frame; causes of the throwable are not walked.
	 */
	public static void logException(Logger log, Throwable t) {
		log.debug("Exception message = " + t.getMessage());

		// Log each item on the stack trace
		StackTraceElement[] stackTrace = t.getStackTrace();
		for (int i = 0; i < stackTrace.length; i++) {
			log.debug("StackTrace(" + i + ") - " + stackTrace[i].toString());
		}
	}

	private static long getLogFileSize(String logFilePath) {
		File logFile = new File(Environment.getExternalStorageDirectory(), logFilePath);
		
		// length() returns 0 for a missing file, so a missing log never counts as too large.
		return logFile.length();
	}
	
	private static boolean isFileTooLarge(String logFilePath, long maxLogFileSize) {
		// The comparison is strict, so a file exactly at the limit is still appended to.
		return getLogFileSize(logFilePath) > maxLogFileSize;
	}
	
	public static int[] convertIntegers(List<Integer> integers) {
		int[] ret = new int[integers.size()];
		
		for (int i = 0; i < ret.length; i++) {
			// Unboxing throws NullPointerException for a null element.
			ret[i] = integers.get(i).intValue();
		}
		
		return ret;
	}
	
	public static String getCurrentTime() {
		final Date rightNow = new Date();
		return (String)DateFormat.format("MMM dd, k:mm", rightNow);
	}
	
	/**
	 * SHA-1 of subscription id plus device id, rendered as 40 lowercase hex characters. A null
	 * part becomes the text "null" through string concatenation, and getBytes uses the platform
	 * default charset.
	 */
	public static String createPurchaseId(Context context) {
		String ret = null;
		
		String purchaseTag = PrefsUtil.getSubscriptionId(context);
		Log.d(TAG, "purchaseTag = " + purchaseTag);
		
		String deviceId = PhoneStatusUtil.getDeviceId(context);
		Log.d(TAG, "deviceId = " + deviceId);
		
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update((purchaseTag + deviceId).getBytes());
			byte[] msgDigest = sha1.digest();
			ret = getHexString(msgDigest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Same scheme as createPurchaseId, but seeded with the receiver's password hash seed.
	 */
	public static String createPassword(Context context) {
		String ret = null;
		
		String passwordHashSeed = PrefsUtil.getReceiver(context).getPasswordHashSeed();
		String deviceId = PhoneStatusUtil.getDeviceId(context);
		
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update((passwordHashSeed + deviceId).getBytes());
			byte[] msgDigest = sha1.digest();
			ret = getHexString(msgDigest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public static String getHexString(byte[] b) {
		String result = "";
		if (null != b) {
			
			for (int i = 0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits, and dropping the first keeps two with a
				// leading zero: 0x0A gives 266, "10a", then "0a"; byte -1 masks to 255, giving
				// 511, "1ff", then "ff".
				result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
			}
		}
		return result;
	}

	/**
	 * Parses a decimal integer and renders it in base 36: "35" gives "z", "36" gives "10". Null or
	 * non-numeric input gives "".
	 */
	public static String getBase36String(String str) {
		String ret = "";
		
		if (str != null) {
			try {
				BigInteger bi = new BigInteger(str);
				ret = bi.toString(36);
			} catch (NumberFormatException nfe) {
				// Use empty string if a bigInteger could not be created
				Log.d(TAG, "getBase36String - NumberFormatException - Use empty string");
			}
		}
		
		return ret;
	}
	
	public static String truncTo5Decimals(String number) {
        int dotPos = number.indexOf(".");
        
        if (dotPos == -1) {
        	return "";
        } else {
        	// Keeps at most five digits after the dot, without rounding: "12.3456789" has dotPos
        	// 2, so the cut at 8 gives "12.34567".
        	return number.substring(0, Math.min(dotPos + 6, number.length()));
        }
	}
	
	public static boolean hasSwitchedSimCard(Context context) {
		boolean ret = false;
		
		Logger log = ((SafetureApplication)context.getApplicationContext()).getLogger();
		
		String oldSimId = PrefsUtil.getSimCard(context);
		String newSimId = PhoneStatusUtil.getSimSerialNumber(context);
		
		log.debug("Util - hasSwitchedSimCard - old = " + oldSimId);
		log.debug("Util - hasSwitchedSimCard - new = " + newSimId);
		
		// An unreadable new serial counts as no switch; only a readable serial that differs from
		// the stored one returns true.
		if (newSimId != null) {
			if (oldSimId.equals(newSimId)) {
				ret = false;
			} else {
				ret = true;
			}
		}
		
		return ret;
	}
	
	public static String truncateToMaxLength(String str, int maxLength) {
		String ret = str;
		
	    // Null passes through unchanged.
	    if (str != null && str.length() > maxLength) {
	    	ret = str.substring(0, maxLength);
	    }
	    
	    return ret;
	}
	
	private static byte[] randomDataOfLength(int length) {
		byte[] random = new byte[length];
		
		SecureRandom randomGen = new SecureRandom();
		randomGen.nextBytes(random);
		
		return random;
	}
	
	/**
	 * Repeats the decimal key until at least length characters exist, then cuts: key 1234 with
	 * length 8 gives "12341234". The bytes are the ASCII digits, plus '-' for a negative key.
	 */
	private static byte[] generateDataOfLength(int length, int receiverKey) {
		byte[] newData = null;
		
		String keyStr = Integer.toString(receiverKey);
		StringBuffer strBuf = new StringBuffer("");
		
		int pos = 0;
		while (pos < length) {
			strBuf.append(keyStr);
			pos += keyStr.length();
		}
		
		try {
			newData = strBuf.toString().substring(0, length).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "generateDataOfLength:" + new String(newData));
		return newData;
	}
	
	private static SecretKey aesKey(String password, byte[] salt) {
		SecretKey key = null;
		
		try {
			// PBKDF2 with HMAC-SHA1, 10000 iterations and a 128-bit output, so the AES key is 128
			// bits; null is returned if the factory or spec fails.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 128);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} 
		
		return key;
	}

	private static byte[] encryptData(String password, byte[] data, byte[] iv, byte[] salt) {
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		SecretKey keySpec = aesKey(password, salt);
		
		byte[] encrypted = null;
		
		try {
			// CBC with PKCS5 padding rounds the output up to the next multiple of 16, adding a
			// full block when the input is already a multiple: 30 bytes become 32, and 32 become
			// 48.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			encrypted = cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		
		return encrypted;
	}
	
	/**
	 * A fresh random 16-byte IV and 8-byte salt travel inside the payload. The header is version
	 * 1, then the 4-byte big-endian receiverKey, then the length-prefixed IV and salt: 31 bytes
	 * before the ciphertext.
	 */
	public static String encryptText(String password, String stringData, int receiverKey) {
		byte[] iv = randomDataOfLength(16);
		byte[] salt = randomDataOfLength(8);
		
		byte[] data = null;
		try {
			data = stringData.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		byte[] encrypted = encryptData(password, data, iv, salt);
		
		byte[] output = null;
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			
			dos.writeByte(1); // Version number - 1 byte;

			dos.writeInt(receiverKey); // Receiver identification - 4 bytes
			
			dos.writeByte(iv.length); // Size of IV - 1 byte
			dos.write(iv); // IV data
			
			dos.writeByte(salt.length); //Size of Salt - 1 byte
			dos.write(salt); // Salt data
			
			dos.write(encrypted); // Encrypted data
			dos.flush();
			output = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// NO_WRAP keeps the Base64 text on one line.
		return Base64.encodeToString(output, Base64.NO_WRAP);
	}

	/**
	 * The IV and salt are rebuilt from receiverKey rather than sent, so the header is only the
	 * version byte and the key, 5 bytes. The text is upper-cased and packed at 6 bits per
	 * character before encryption.
	 */
	public static String encryptDataForSms(String stringData, String password, int receiverKey)
	{
		byte[] iv = generateDataOfLength(16, receiverKey);
		byte[] salt = generateDataOfLength(8, receiverKey);
		
		String upper = stringData.toUpperCase(Locale.ENGLISH);
		
		// This placeholder is replaced by the packed stream when writing succeeds.
		byte[] packed = new byte[32];
		byte[] data = new byte[upper.length()];
		
		for (int i=0; i < data.length; i++) {
			byte value = (byte)upper.charAt(i);
			// Codes 64 and above shift down by 64, so 'A' gives 1 and 'Z' gives 26, while '5' (53)
			// and space (32) keep their values. A character whose low byte is 128 or more casts
			// negative and becomes 0.
			if (value > 63) value -= 64;
			if (value < 0) value = 0;
			data[i] = value;
		}
		
		Log.d(TAG, "input size " + upper.length());
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			
			// Pack four 6-bit values into three bytes
			for (int i=0; i < data.length; i+=4) {
				byte c1 = data[i];
				// Missing trailing values pad with 0, so n characters give 3 times ceil(n/4)
				// bytes: 5 characters give 6 bytes.
				byte c2 = ((i+1) < data.length) ? data[i+1] : 0;
				byte c3 = ((i+2) < data.length) ? data[i+2] : 0;
				byte c4 = ((i+3) < data.length) ? data[i+3] : 0;
				
				// The first byte holds all 6 bits of c1 and the top 2 bits of c2. For "AB" (1, 2)
				// the bytes come out 0x04, 0x20, 0x00.
				dos.writeByte((c1 << 2) & 0xfc | (c2 >> 4) & 0x03);
				// The low 4 bits of c2 followed by the top 4 bits of c3.
				dos.writeByte((c2 << 4) & 0xf0 | (c3 >> 2) & 0x0f);
				// The low 2 bits of c3 followed by all 6 bits of c4.
				dos.writeByte((c3 << 6) & 0xc0 | (c4 >> 0) & 0x3f);
			}
			
			dos.flush();
			packed = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "packedBuffer size " + packed.length);
		
		// The packed bytes are encrypted with the same key derivation as encryptText, but with the
		// receiver-derived IV and salt.
		byte[] encrypted = encryptData(password, packed, iv, salt);
		
		byte[] output = null;
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			
			dos.writeByte(1); // Version number - 1 byte;

			dos.writeInt(receiverKey); // Receiver identification - 4 bytes
			
			dos.write(encrypted); // Encrypted data
			dos.flush();
			output = os.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return Base64.encodeToString(output, Base64.NO_WRAP);
	}
	
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // The versionCode of the running package; a missing package becomes a
	        // RuntimeException.
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
}
