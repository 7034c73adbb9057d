/*
 * Carries an md5 string together with the error number and text, which the constructor passes up
 * to GwsJson.
 */
package com.mellator.common.model;

public class MessageMd5 extends GwsJson {

	private String md5;

	public MessageMd5(String errorNo, String errorText, String md5) {
		super(errorNo, errorText);
		this.md5 = md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getMd5() {
		return md5;
	}

	@Override
	public String toString() {
		return "MessageMd5 [md5=" + md5 + ", getErrorNo()=" + getErrorNo()
				+ ", getErrorText()=" + getErrorText() + "]";
	}
	
}
