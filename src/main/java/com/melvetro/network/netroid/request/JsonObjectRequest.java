package com.melvetro.network.netroid.request;

import com.melvetro.network.netroid.Listener;
import com.melvetro.network.netroid.Request;

import org.json.JSONObject;

/** POSTs a JSON object (a GET when it is null) and parses the answer as a JSON object. */
public class JsonObjectRequest extends Request<JSONObject> {

	private final JSONObject jsonRequest;

	public JsonObjectRequest(String url, JSONObject jsonRequest, Listener<JSONObject> listener) {
		super(url, listener);
		this.jsonRequest = jsonRequest;
		addHeader("Content-Type", "application/json; charset=utf-8");
	}

	@Override
	protected byte[] getBody() {
		return jsonRequest == null ? null : jsonRequest.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	@Override
	protected JSONObject parse(byte[] data) throws Exception {
		return new JSONObject(new String(data, "UTF-8"));
	}
}
