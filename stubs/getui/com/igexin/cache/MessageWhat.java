// Stand-in for the GeTui push SDK's MessageWhat: the what codes of messages sent to DbManager.
package com.igexin.cache;

public final class MessageWhat {

	public static final int WHAT_TOAST = 1;
}
