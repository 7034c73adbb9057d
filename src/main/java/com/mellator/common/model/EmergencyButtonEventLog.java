/*
 * Records one emergency-button event as a Parcelable so it can be passed between Android
 * components. Coordinates and accuracy are stored as strings taken from a Location, and each falls
 * back to an empty string when no location is known. The network country code is read from
 * PhoneStatusUtil when the object is created. Parcel writing and reading use the same six-field
 * order, so the Parcel constructor and writeToParcel must change together.
 */
package com.mellator.common.model;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellator.common.util.PhoneStatusUtil;

public class EmergencyButtonEventLog implements Parcelable {

	private long emergencyButtonKey;
	private String emergencyButtonEventLogId;
	private String longitude;
	private String latitude;
	private String longitudeLatitudeAccuracy;
	private String netIsoCode2;

	public EmergencyButtonEventLog() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them: a long, then five strings.
	 * Reordering either side would shift values into the wrong fields.
	 */
	public EmergencyButtonEventLog(Parcel in) {
		this.emergencyButtonKey = in.readLong();
		this.emergencyButtonEventLogId = in.readString();
		this.longitude = in.readString();
		this.latitude = in.readString();
		this.longitudeLatitudeAccuracy = in.readString();
		this.netIsoCode2 = in.readString();
	}

	/**
	 * Create new EmergencyButtonEventLog and fill fields with available information.
	 * @param context
	 * @param location last known Location, may be null
	 * @param emergencyButtonKey
	 * @param emergencyButtonEventLogId
	 */
	public EmergencyButtonEventLog(Context context, Location location, long emergencyButtonKey, String emergencyButtonEventLogId) {

		this.emergencyButtonKey = emergencyButtonKey;
		this.emergencyButtonEventLogId = emergencyButtonEventLogId;

		// Empty strings, not null, mark a missing location, so these three fields are non-null
		// once this constructor returns.
		longitude = "";
		latitude = "";
		longitudeLatitudeAccuracy = "";
		if (location != null) {
			this.longitude = String.valueOf(location.getLongitude());
			this.latitude = String.valueOf(location.getLatitude());
			// Math.round on the float accuracy gives an int, so an accuracy of 12.6 metres is
			// stored as "13", with no decimal part.
			this.longitudeLatitudeAccuracy = String.valueOf(Math.round(location.getAccuracy()));
		}
		this.netIsoCode2 = PhoneStatusUtil.getNetIsoCode(context);
	}

	public void updateLocation(Location location) {
		// Clears the old values first, so passing null wipes any earlier coordinates instead of
		// keeping them.
		longitude = "";
		latitude = "";
		longitudeLatitudeAccuracy = "";
		if (location != null) {
			this.longitude = String.valueOf(location.getLongitude());
			this.latitude = String.valueOf(location.getLatitude());
			this.longitudeLatitudeAccuracy = String.valueOf(Math.round(location.getAccuracy()));
		}
	}
	
	public long getEmergencyButtonKey() {
		return emergencyButtonKey;
	}

	public void setEmergencyButtonKey(long emergencyButtonKey) {
		this.emergencyButtonKey = emergencyButtonKey;
	}

	public String getEmergencyButtonEventLogId() {
		return emergencyButtonEventLogId;
	}

	public void setEmergencyButtonEventLogId(String emergencyButtonEventLogId) {
		this.emergencyButtonEventLogId = emergencyButtonEventLogId;
	}
	
	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLongitudeLatitudeAccuracy() {
		return longitudeLatitudeAccuracy;
	}

	public void setLongitudeLatitudeAccuracy(String longitudeLatitudeAccuracy) {
		this.longitudeLatitudeAccuracy = longitudeLatitudeAccuracy;
	}

	public String getNetIsoCode2() {
		return netIsoCode2;
	}

	public void setNetIsoCode2(String netIsoCode2) {
		this.netIsoCode2 = netIsoCode2;
	}

	/**
	 * Returns 0 because the parcel holds only a long and strings, with no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write objects data to a parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(emergencyButtonKey);
		dest.writeString(emergencyButtonEventLogId);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(longitudeLatitudeAccuracy);
		dest.writeString(netIsoCode2);
	}

	/**
	 * Android needs this public static CREATOR field to rebuild the object on the receiving side.
	 * It delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<EmergencyButtonEventLog> CREATOR
	= new Parcelable.Creator<EmergencyButtonEventLog>() {
		public EmergencyButtonEventLog createFromParcel(Parcel in) {
			return new EmergencyButtonEventLog(in);
		}

		public EmergencyButtonEventLog[] newArray(int size) {
			return new EmergencyButtonEventLog[size];
		}
	};

	@Override
	public String toString() {
		return "EmergencyButtonEventLog [emergencyButtonKey=" + emergencyButtonKey
				+ ", emergencyButtonEventLogId=" + emergencyButtonEventLogId
				+ ", longitude=" + longitude + ", latitude=" + latitude
				+ ", longitudeLatitudeAccuracy=" + longitudeLatitudeAccuracy
				+ ", netIsoCode2=" + netIsoCode2 + "]";
	}
	
}
