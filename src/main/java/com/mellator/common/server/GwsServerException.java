package com.mellator.common.server;

/**
 * A failed call to the server; the reason is one of the ResultCodes.
 */
public class GwsServerException extends Exception {

	private int reason;

	public GwsServerException(int reason) {
		super("reason " + reason);
		this.reason = reason;
	}

	public GwsServerException(int reason, Throwable cause) {
		super("reason " + reason, cause);
		this.reason = reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}
}
