package com.melvetro.network.netroid;

/** Failure of a request: no connection, timeout, HTTP status or an answer that does not parse. */
public class NetroidError extends Exception {

	public NetroidError(String message) {
		super(message);
	}

	public NetroidError(Throwable cause) {
		super(cause);
	}
}
