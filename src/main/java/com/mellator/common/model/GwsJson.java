package com.mellator.common.model;

/**
 * Base class for JSON based objects which require an errorNo and an errorText value.
 */
public class GwsJson {

	private String errorNo;
	private String errorText;

	/**
	 * errorNo and errorText stay null until they are set. Both are kept as strings, not numbers.
	 */
	public GwsJson() {
	}

	public GwsJson(String errorNo, String errorText) {
		this.errorNo = errorNo;
		this.errorText = errorText;
	}

	public void setErrorNo(String errorNo) {
		this.errorNo = errorNo;
	}

	public String getErrorNo() {
		return errorNo;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}

	public String getErrorText() {
		return errorText;
	}

}
