// Stand-in for the GeTui push SDK's set-up call that the app makes before starting PushService; the
// stand-in service needs no set-up.
package com.igexin.sdk;

public class a_2 {

	public static void a() {
	}
}
