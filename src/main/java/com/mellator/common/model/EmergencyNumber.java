/*
 * Plain holder for one emergency number entry: a country code with its type, and an emergency type
 * with the number to dial, all as strings.
 */
package com.mellator.common.model;

public class EmergencyNumber {

	private String countryCodeType;
	private String countryCode;
	private String emergencyType;
	private String emergencyNumber;

	/**
	 * Leaves all four fields null until the setters fill them.
	 */
	public EmergencyNumber() {
	}

	/**
	 * Arguments are stored in the order given. All four are strings, so swapping two of them still
	 * compiles without complaint.
	 */
	public EmergencyNumber(String countryCodeType, String countryCode,
			String emergencyType, String emergencyNumber) {
		this.countryCodeType = countryCodeType;
		this.countryCode = countryCode;
		this.emergencyType = emergencyType;
		this.emergencyNumber = emergencyNumber;
	}
	
	public void setCountryCodeType(String countryCodeType) {
		this.countryCodeType = countryCodeType;
	}

	public String getCountryCodeType() {
		return countryCodeType;
	}

	public String getCountryCode() {
		return countryCode;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getEmergencyType() {
		return emergencyType;
	}
	
	public void setEmergencyType(String emergencyType) {
		this.emergencyType = emergencyType;
	}

	public String getEmergencyNumber() {
		return emergencyNumber;
	}

	public void setEmergencyNumber(String emergencyNumber) {
		this.emergencyNumber = emergencyNumber;
	}

	/**
	 * Prints every field; a null field shows as the text null.
	 */
	@Override
	public String toString() {
		return "EmergencyNumber [countryCodeType=" + countryCodeType
				+ ", countryCode=" + countryCode + ", emergencyType="
				+ emergencyType + ", emergencyNumber=" + emergencyNumber
				+ "]";
	}

}
