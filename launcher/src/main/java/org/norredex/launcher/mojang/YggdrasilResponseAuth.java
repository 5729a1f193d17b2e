/*
 * Holds the user ID, username and access token from an authentication or refresh reply, plus a
 * validity flag.
 */
package org.norredex.launcher.mojang;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class YggdrasilResponseAuth extends YggdrasilResponse {
	private final String id;

	private final String username;

	private String accessToken;
	
	boolean isValidToken = false;
	
	

	public YggdrasilResponseAuth(String id, String username, String accessToken) {
		this.id = id;
		this.username = username;
		this.accessToken = accessToken;
	}

	/**
	 * The token comes from accessToken and the profile from selectedProfile. Both must be present
	 * for the response to be valid. Otherwise the ID and username get fixed placeholder values and
	 * the flag is false.
	 */
	public YggdrasilResponseAuth(JsonObject responseObj) {
		accessToken = ((responseObj.get("accessToken") != null) ? responseObj.get("accessToken").getAsString() : null);

		JsonElement profile = responseObj.get("selectedProfile");
		if (profile != null && accessToken != null) {
			JsonObject profileObj = profile.getAsJsonObject();

			this.id = profileObj.get("id").getAsString();
			this.username = profileObj.get("name").getAsString();
			isValidToken = true;
		} else {
			isValidToken = false;
			this.id = "????";
			this.username = "Invalid profile";
		}
	}
	
	public boolean isValid() {
		return isValidToken;
	}
	
	public void setValid(boolean value) {
		isValidToken = value;
	}

	public String getUsername() {
		return username;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getUserID() {
		return this.id;
	}

	/**
	 * Marks this response valid and takes the other response's token. The ID and username are
	 * final and stay as they were.
	 */
	public void update(YggdrasilResponseAuth response) {
		isValidToken = true;
		accessToken = response.accessToken;
	}

	@Override
	public String toString() {
		return username;
	}
}
