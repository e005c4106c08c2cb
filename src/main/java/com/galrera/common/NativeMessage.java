/*
 * Holds one result for the game as four values and renders them as a JSON object with the keys
 * type, is_success, result and message.
 */
package com.galrera.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message to NativeManager. toString() is the JSON object that the game parses, with
 * is_success as 1 or 0.
 */
public class NativeMessage {

	private int type;
	private int is_success;
	private int result;
	private String message;

	public NativeMessage(int type, int is_success, int result, String message) {
		this.type = type;
		this.is_success = is_success;
		this.result = result;
		this.message = message;
	}

	public NativeMessage(int type, boolean is_success, int result, String message) {
		this(type, is_success ? 1 : 0, result, message);
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("type", type);
			json.put("is_success", is_success);
			json.put("result", result);
			// A null message leaves the key out, because org.json's put removes a key whose value
			// is null.
			json.put("message", message);
		} catch (JSONException e) {
			// A failed put is only printed, and the string returned below lacks that key.
			e.printStackTrace();
		}
		return json.toString();
	}
}
