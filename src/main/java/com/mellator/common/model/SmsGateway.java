package com.mellator.common.model;

/**
 * The number registration SMS go to when no gateway is given for the SIM's country.
 */
public class SmsGateway {

	private final String defaultGateway;

	public SmsGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
	}
}
