package com.fenrilin.api.kaixin.connect;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	/**
	 * Turns Kaixin's error answer ({"error_code":..,"error":..,"request":..}) into a KaixinError;
	 * any other answer, or text that is no JSON object, gives null.
	 */
	public static KaixinError parseRequestError(String response) {
		try {
			JSONObject json = new JSONObject(response);
			if (!json.has("error_code") && !json.has("error")) {
				return null;
			}
			return new KaixinError(json.optInt("error_code"), json.optString("error"), json.optString("request"));
		} catch (JSONException e) {
			return null;
		}
	}
}
