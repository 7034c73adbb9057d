/*
 * Holds one received SMS: sender, body, service centre, both timestamps and network codes. Only
 * the database key can change after construction.
 */
package com.mellator.common.model;

public class ReceivedSms {

	private String senderAddress;
	private String body;
	private String smsc;
	/**
	 * smscTimeStamp and timeStamp are separate longs, and the constructor takes the service-centre
	 * one first.
	 */
	private long smscTimeStamp;
	private long timeStamp;
	private String netmcc;
	private String netmnc;
	private int dbKey;

	public ReceivedSms(String senderAddress, String body, String smsc,
			long smscTimeStamp, long timeStamp, String netmcc, String netmnc) {
		this.senderAddress = senderAddress;
		this.body = body;
		this.smsc = smsc;
		this.smscTimeStamp = smscTimeStamp;
		this.timeStamp = timeStamp;
		this.netmcc = netmcc;
		this.netmnc = netmnc;
		// Starts at 0 until setKey stores a key assigned later.
		this.dbKey = 0;
	}

	public String getSenderAddress() {
		return senderAddress;
	}

	public String getBody() {
		return body;
	}

	public String getSmsc() {
		return smsc;
	}

	public long getSmscTimeStamp() {
		return smscTimeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public String getNetMCC() {
		return netmcc;
	}

	public String getNetMNC() {
		return netmnc;
	}

	public int getKey() {
		return dbKey;
	}

	public void setKey(int dbKey) {
		this.dbKey = dbKey;
	}
}
