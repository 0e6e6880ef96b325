package com.melvetro.network.netroid;

/** Timeout of each attempt, how many times a failed request is tried again, and the timeout's growth. */
public class DefaultRetryPolicy {

	private int currentTimeoutMs;
	private int currentRetryCount;
	private final int maxNumRetries;
	private final float backoffMultiplier;

	public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		this.currentTimeoutMs = initialTimeoutMs;
		this.maxNumRetries = maxNumRetries;
		this.backoffMultiplier = backoffMultiplier;
	}

	public int getCurrentTimeout() {
		return currentTimeoutMs;
	}

	/** Readies the next attempt, or throws the error when no retry is left. */
	public void retry(NetroidError error) throws NetroidError {
		currentRetryCount++;
		currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
		if (currentRetryCount > maxNumRetries) {
			throw error;
		}
	}
}
