/*
 * Holds the error, errorMessage and optional cause fields of a failed reply.
 */
package org.norredex.launcher.mojang;

import com.google.gson.JsonObject;

public class YggdrasilResponseError extends YggdrasilResponse {
	private final String error;

	private final String errorMessage;

	private final String cause;

	/**
	 * error and errorMessage must be present, or getAsString is called on null. A missing cause
	 * becomes an empty string.
	 */
	public YggdrasilResponseError(JsonObject responseObj) {
		error = responseObj.get("error").getAsString();
		errorMessage = responseObj.get("errorMessage").getAsString();
		cause = responseObj.has("cause") ? responseObj.get("cause").getAsString() : "";
	}

	public String getError() {
		return error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getCause() {
		return cause;
	}
}
