package com.melvetro.network.netroid;

/** Short name of {@link NetroidError}; the queue delivers every error as this type. */
public class h extends NetroidError {

	public h(String message) {
		super(message);
	}

	public h(Throwable cause) {
		super(cause);
	}
}
