package com.melvetro.network.netroid.b;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.request.JsonObjectRequest;

import org.json.JSONObject;

/** Short name of {@link JsonObjectRequest}: (url, JSON body, listener). */
public class a extends JsonObjectRequest {

	public a(String url, JSONObject jsonRequest, Listener<JSONObject> listener) {
		super(url, jsonRequest, listener);
	}
}
