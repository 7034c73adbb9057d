/*
 * Reports an error with its time and source. The error number and text stay null until set,
 * because the GwsJson no-argument constructor sets neither.
 */
package com.mellator.common.model;

public class Error extends GwsJson {

	private String reportTime;
	private String sourceId;

	public Error(String reportTime, String sourceId) {
		this.reportTime = reportTime;
		this.sourceId = sourceId;
	}

	@Override
	public String toString() {
		return "Error [reportTime=" + reportTime + ", sourceId=" + sourceId + ", getErrorNo()=" + getErrorNo() + ", getErrorText()=" + getErrorText() + "]";
	}
	
}
