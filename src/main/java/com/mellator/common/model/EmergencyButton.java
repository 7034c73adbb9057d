/*
 * Plain holder for one emergency button: a label paired with the phone number it stands for, plus
 * a numeric key that is set separately through setKey or the full constructor.
 */
package com.mellator.common.model;

public class EmergencyButton {

	/**
	 * Marked transient, so any serialization that honours the modifier leaves the key out and only
	 * the text and number travel.
	 */
	private transient int key;
	private String buttonText;
	private String emergencyPhoneNumber;

	public EmergencyButton() {
	}
	
	public EmergencyButton(int key, String buttonText,	String emergencyPhoneNumber) {
		this.key = key;
		this.buttonText = buttonText;
		this.emergencyPhoneNumber = emergencyPhoneNumber;
	}

	public int getKey() {
		return key;
	}
	
	public void setKey(int key) {
		this.key = key;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	public String getEmergencyPhoneNumber() {
		return emergencyPhoneNumber;
	}

	public void setEmergencyPhoneNumber(String emergencyPhoneNumber) {
		this.emergencyPhoneNumber = emergencyPhoneNumber;
	}

	@Override
	public String toString() {
		return "EmergencyButton [key=" + key + ", buttonText=" + buttonText
				+ ", emergencyPhoneNumber=" + emergencyPhoneNumber + "]";
	}

}
