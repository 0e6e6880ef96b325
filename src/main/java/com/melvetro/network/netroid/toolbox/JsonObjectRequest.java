/*
 * Lets code use the request under the toolbox package; it adds nothing and passes every argument
 * to the request package's class.
 */
package com.melvetro.network.netroid.toolbox;

import com.melvetro.network.netroid.Listener;

import org.json.JSONObject;

/** Second name of {@link com.melvetro.network.netroid.request.JsonObjectRequest}. */
public class JsonObjectRequest extends com.melvetro.network.netroid.request.JsonObjectRequest {

	public JsonObjectRequest(String url, JSONObject jsonRequest, Listener<JSONObject> listener) {
		super(url, jsonRequest, listener);
	}
}
