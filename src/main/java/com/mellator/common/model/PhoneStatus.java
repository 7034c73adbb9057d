/*
 * Gathers a snapshot of device, SIM, network, cell and location readings into one object of string
 * and boolean fields. createAndInitialize builds it by calling one PhoneStatusUtil getter per
 * field, with an option to skip the three location fields, and leaves statusUpdateTime and
 * sourceId for the caller to set. Apart from that factory the class holds only getters and
 * setters. errors has a setter but no getter, so its value is seen only through toString.
 */
package com.mellator.common.model;

import android.content.Context;

import com.mellator.common.util.PhoneStatusUtil;

public class PhoneStatus {

	// these values can be set by calling createAndInitialize(Context, boolean)
	private String phoneManufacturer;
	private String phoneModel;
	private String phoneOs;
	private String phoneOsVersion;
	private String appVersion;
	private String appSettings;
	private String deviceId;
	private String phoneNumber;

	// these values can be set by calling createAndInitialize(Context, boolean)
	private String netMnc;
	private String netMcc;
	private String netIsoCode2;

	// these values can be set by calling createAndInitialize(Context, boolean)
	private String longitude;
	private String latitude;
	private String longitudeLatitudeAccuracy;

	private String netOperatorName;

	/**
	 * Cell identity and its coordinates: cellId and lac are read together early in the factory,
	 * and the coordinates near its end.
	 */
	private String cellId;
	private String lac;
	private String cellLongitude;
	private String cellLatitude;

	private String imsi;

	/**
	 * SIM-side codes, stored apart from the net* fields, so the SIM's values and the serving
	 * network's values are kept separately.
	 */
	private String simMcc;
	private String simMnc;
	private String simIsoCode2;
	private String simSerialNumber;
	private String simOperatorName;

	private boolean isRoaming;
	private boolean hasDataConnection;
	private String networkType;

	/**
	 * Set only by the caller, never by createAndInitialize. It is also reached through
	 * getLastUpdate and setLastUpdate.
	 */
	private String statusUpdateTime;
	private String sourceId;
	/**
	 * Has a setter but no getter; toString is the only place it is read.
	 */
	private String errors;

	/**
	 * Static factory in which each field comes from the matching PhoneStatusUtil call, most of
	 * them taking the context. Passing true for skipLongitudeLatitude leaves longitude, latitude
	 * and longitudeLatitudeAccuracy null; passing false fills all three.
	 */
	public static PhoneStatus createAndInitialize(Context context,
			boolean skipLongitudeLatitude) {
		// statusUpdateTime and sourceId are never set in this method and stay null in the returned
		// object.
		PhoneStatus phoneStatus = new PhoneStatus();
		phoneStatus.setPhoneManufacturer(PhoneStatusUtil
				.getPhoneManufacturer());
		phoneStatus.setPhoneModel(PhoneStatusUtil.getPhoneModel());
		phoneStatus.setPhoneOs(PhoneStatusUtil.getPhoneOs());
		phoneStatus.setPhoneOsVersion(PhoneStatusUtil.getPhoneOsVersion());
		phoneStatus.setAppVersion(PhoneStatusUtil.getAppVersion(context));
		phoneStatus.setDeviceId(PhoneStatusUtil.getDeviceId(context));
		phoneStatus.setPhoneNumber(PhoneStatusUtil.getPhoneNumber(context));

		phoneStatus.setNetMnc(PhoneStatusUtil.getNetMnc(context));
		phoneStatus.setNetMcc(PhoneStatusUtil.getNetMcc(context));
		phoneStatus.setNetIsoCode2(PhoneStatusUtil.getNetIsoCode(context));

		// With the flag false, three more readings are taken. With it true, the three fields stay
		// null rather than empty, unlike the empty strings EmergencyButtonEventLog uses for a
		// missing location.
		if (!skipLongitudeLatitude) {
			phoneStatus.setLongitude(PhoneStatusUtil.getLongitude(context));
			phoneStatus.setLatitude(PhoneStatusUtil.getLatitude(context));
			phoneStatus.setLongitudeLatitudeAccuracy(PhoneStatusUtil
					.getLongitudeLatitudeAccuracy(context));
		}

		phoneStatus.setCellId(PhoneStatusUtil.getCellId(context));
		phoneStatus.setLac(PhoneStatusUtil.getLac(context));

		phoneStatus.setNetOperatorName(PhoneStatusUtil
				.getNetOperatorName(context));

		phoneStatus.setImsi(PhoneStatusUtil.getImsi(context));

		phoneStatus.setSimIsoCode2(PhoneStatusUtil.getSimIsoCode(context));
		phoneStatus.setSimSerialNumber(PhoneStatusUtil
				.getSimSerialNumber(context));
		phoneStatus.setSimMcc(PhoneStatusUtil.getSimMcc(context));
		phoneStatus.setSimMnc(PhoneStatusUtil.getSimMnc(context));
		phoneStatus.setSimOperatorName(PhoneStatusUtil
				.getSimOperatorName(context));

		phoneStatus.setRoaming(PhoneStatusUtil.getRoaming(context));
		phoneStatus.setHasDataConnection(PhoneStatusUtil
				.getDataConnection(context));
		// The network type is stored as the string returned by getDataNetworkType.
		phoneStatus.setNetworkType(PhoneStatusUtil.getDataNetworkType(context));

		phoneStatus.setCellLongitude(PhoneStatusUtil.getCellLongitude(context));
		phoneStatus.setCellLatitude(PhoneStatusUtil.getCellLatitude(context));

		phoneStatus.setAppSettings(PhoneStatusUtil.getAppSettings(context));
		
		// Fetched last, after every other reading in this method has been taken.
		phoneStatus.setErrors(PhoneStatusUtil.getAllErrors(context));
				
		return phoneStatus;
	}

	public String getNetMcc() {
		return netMcc;
	}

	public void setNetMcc(String netMcc) {
		this.netMcc = netMcc;
	}

	public String getNetMnc() {
		return netMnc;
	}

	public void setNetMnc(String netMnc) {
		this.netMnc = netMnc;
	}

	/**
	 * The getter name drops the 2 used by the field and by setNetIsoCode2, but both refer to
	 * netIsoCode2.
	 */
	public String getNetIsoCode() {
		return netIsoCode2;
	}

	public void setNetIsoCode2(String netIsoCode2) {
		this.netIsoCode2 = netIsoCode2;
	}

	public String getCellId() {
		return cellId;
	}

	public void setCellId(String cellId) {
		this.cellId = cellId;
	}

	public String getLac() {
		return lac;
	}

	public void setLac(String lac) {
		this.lac = lac;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getPhoneOs() {
		return phoneOs;
	}

	public void setPhoneOs(String phoneOs) {
		this.phoneOs = phoneOs;
	}

	public String getPhoneOsVersion() {
		return phoneOsVersion;
	}

	public void setPhoneOsVersion(String phoneOsVersion) {
		this.phoneOsVersion = phoneOsVersion;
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

	public String getNetOperatorName() {
		return netOperatorName;
	}

	public void setNetOperatorName(String netOperatorName) {
		this.netOperatorName = netOperatorName;
	}

	public String getImsi() {
		return imsi;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	/**
	 * Same naming split as getNetIsoCode: the getter has no 2, while the setter and field do.
	 */
	public String getSimIsoCode() {
		return simIsoCode2;
	}

	public void setSimIsoCode2(String simIsoCode2) {
		this.simIsoCode2 = simIsoCode2;
	}

	public String getSimSerialNumber() {
		return simSerialNumber;
	}

	public void setSimSerialNumber(String simSerialNumber) {
		this.simSerialNumber = simSerialNumber;
	}

	public String getPhoneModel() {
		return phoneModel;
	}

	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	/**
	 * Alias of setStatusUpdateTime. Both write the same field, so whichever call comes later wins.
	 */
	public void setLastUpdate(String lastUpdate) {
		this.statusUpdateTime = lastUpdate;
	}

	/**
	 * Alias of getStatusUpdateTime, returning the same field.
	 */
	public String getLastUpdate() {
		return statusUpdateTime;
	}

	public String getStatusUpdateTime() {
		return statusUpdateTime;
	}

	public void setStatusUpdateTime(String statusUpdateTime) {
		this.statusUpdateTime = statusUpdateTime;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getPhoneManufacturer() {
		return phoneManufacturer;
	}

	public void setPhoneManufacturer(String phoneManufacturer) {
		this.phoneManufacturer = phoneManufacturer;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getSimMcc() {
		return simMcc;
	}

	public void setSimMcc(String simMcc) {
		this.simMcc = simMcc;
	}

	public String getSimMnc() {
		return simMnc;
	}

	public void setSimMnc(String simMnc) {
		this.simMnc = simMnc;
	}

	public String getSimOperatorName() {
		return simOperatorName;
	}

	public void setSimOperatorName(String simOperatorName) {
		this.simOperatorName = simOperatorName;
	}

	/**
	 * The field is named isRoaming while the accessors are isRoaming and setRoaming. The setter
	 * parameter shadows the field, hence the this prefix.
	 */
	public boolean isRoaming() {
		return isRoaming;
	}

	public void setRoaming(boolean isRoaming) {
		this.isRoaming = isRoaming;
	}

	/**
	 * The accessor is named hasDataConnection rather than using a get or is prefix, so
	 * JavaBeans-style introspection will not see it as a property getter.
	 */
	public boolean hasDataConnection() {
		return hasDataConnection;
	}

	public void setHasDataConnection(boolean hasDataConnection) {
		this.hasDataConnection = hasDataConnection;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getCellLongitude() {
		return cellLongitude;
	}

	public void setCellLongitude(String cellLongitude) {
		this.cellLongitude = cellLongitude;
	}

	public String getCellLatitude() {
		return cellLatitude;
	}

	public void setCellLatitude(String cellLatitude) {
		this.cellLatitude = cellLatitude;
	}

	public String getAppSettings() {
		return appSettings;
	}

	public void setAppSettings(String appSettings) {
		this.appSettings = appSettings;
	}

	public void setErrors(String errors) {
		this.errors = errors;
	}

	@Override
	public String toString() {
		// Lists every field except appSettings and longitudeLatitudeAccuracy, so those two never
		// appear in this text.
		return "PhoneStatus [statusUpdateTime=" + statusUpdateTime + ", sourceId=" + sourceId + ", phoneManufacturer=" + phoneManufacturer + ", phoneModel=" + phoneModel + ", phoneOs=" + phoneOs
				+ ", phoneOsVersion=" + phoneOsVersion + ", appVersion=" + appVersion + ", deviceId=" + deviceId + ", phoneNumber=" + phoneNumber + ", netMnc=" + netMnc + ", netMcc=" + netMcc
				+ ", netIsoCode2=" + netIsoCode2 + ", cellId=" + cellId + ", lac=" + lac + ", longitude=" + longitude + ", latitude=" + latitude + ", netOperatorName=" + netOperatorName + ", imsi="
				+ imsi + ", simIsoCode2=" + simIsoCode2 + ", simSerialNumber=" + simSerialNumber + ", simMcc=" + simMcc + ", simMnc=" + simMnc + ", simOperatorName=" + simOperatorName + ", isRoaming="
				+ isRoaming + ", hasDataConnection=" + hasDataConnection + ", networkType=" + networkType + ", cellLongitude=" + cellLongitude + ", cellLatitude=" + cellLatitude + ", errors=" + errors
				+ "]";
	}
	
}
