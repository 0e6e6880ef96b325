// Stand-in for the GeTui push SDK's constants: e is the "action" extra that asks PushService to start
// for the app named by the "op_app" extra.
package com.igexin.a.b;

public class a_2 {

	public static final String e = "start";
}
