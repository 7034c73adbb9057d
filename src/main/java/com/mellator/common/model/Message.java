/*
 * Holds one message with a severity, link, description and publication time. The key and read flag
 * are kept apart from the transferred fields.
 */
package com.mellator.common.model;

public class Message {

	/**
	 * Severity levels rise from 1 to 3. The severity field is a plain int, and setSeverity does
	 * not check it against these values.
	 */
	public static final int SEVERITY_LOW = 1;
	public static final int SEVERITY_MEDIUM = 2;
	public static final int SEVERITY_HIGH = 3;
	
	private int severity;
	private String webLink;
	private String description;
	private String lastPublicationTime;
	/**
	 * Kept as a long next to the string lastPublicationTime. The two are set independently, and
	 * nothing here keeps them in step.
	 */
	private long epochTime;

	/**
	 * Transient, so any serialization that honours the modifier skips the key and read flag, and
	 * they must be set locally.
	 */
	private transient int key;
	private transient boolean read;

	public Message() {
	}
	
	public Message(int severity, String webLink, String description, String lastPublicationTime, long epochTime) {
		this.severity = severity;
		this.webLink = webLink;
		this.description = description;
		this.lastPublicationTime = lastPublicationTime;
		this.epochTime = epochTime;
	}

	public int getSeverity() {
		return severity;
	}
	
	public String getWebLink() {
		return webLink;
	}

	public String getDescription() {
		return description;
	}

	public String getLastPublicationTime() {
		return lastPublicationTime;
	}

	public long getEpochTime() {
		return epochTime;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}
	
	public void setWebLink(String webLink) {
		this.webLink = webLink;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	public void setLastPublicationTime(String lastPublicationTime) {
		this.lastPublicationTime = lastPublicationTime;
	}

	public void setEpochTime(long epochTime) {
		this.epochTime = epochTime;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getKey() {
		return key;
	}
	
	public void setRead(boolean read) {
		this.read = read;
	}
	
	public boolean isRead() {
		return read;
	}
}
