package com.melvetro.network.netroid;

/** Short name of {@link DefaultRetryPolicy}: (timeout ms, retries, backoff). */
public class c_2 extends DefaultRetryPolicy {

	public c_2(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
	}
}
