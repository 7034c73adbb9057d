package com.mellator.common.model;

/**
 * The receiver the server issued at registration: its key and the seed the client password is hashed with.
 * Gson fills it from the registration reply.
 */
public class Receiver {

	private String receiverKey;
	private String passwordHashSeed;

	public Receiver() {
	}

	public Receiver(String receiverKey, String passwordHashSeed) {
		this.receiverKey = receiverKey;
		this.passwordHashSeed = passwordHashSeed;
	}

	public String getReceiverKey() {
		return receiverKey;
	}

	public String getPasswordHashSeed() {
		return passwordHashSeed;
	}

	@Override
	public String toString() {
		return "Receiver [receiverKey=" + receiverKey + "]";
	}
}
