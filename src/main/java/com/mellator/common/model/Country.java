package com.mellator.common.model;

/**
 * A country by its mobile country code and its ISO 3166 two-letter code.
 */
public class Country {

	private final String mcc;
	private final String isoCode;

	public Country(String mcc, String isoCode) {
		this.mcc = mcc;
		this.isoCode = isoCode;
	}

	public String getMcc() {
		return mcc;
	}

	public String getIsoCode() {
		return isoCode;
	}
}
