package com.melvetro.network.netroid;

/** Short name of {@link Listener}, whose error callback takes an {@link h}. */
public class g<T> extends Listener<T> {

	@Override
	public void a(NetroidError error) {
		a((h) error);
	}

	public void a(h error) {
	}
}
