/*
 * Stand-in for Cordova 2.x's PluginResult, which no registry serves: a status and a message.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {

	public enum Status { OK, ERROR }

	private final Status status;
	private final String message;

	public PluginResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public int getStatus() {
		// OK is 0 here; Cordova's is 1.
		return status.ordinal();
	}

	/** The message as a JavaScript string literal. */
	public String getMessage() {
		return JSONObject.quote(message);
	}
}
