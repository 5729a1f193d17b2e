/*
 * Auth response parsed the same way, used for replies to refresh requests.
 */
package org.norredex.launcher.mojang;

import com.google.gson.JsonObject;

public class YggdrasilResponseRefresh extends YggdrasilResponseAuth {

	public YggdrasilResponseRefresh(JsonObject responseObj) {
		super(responseObj);
	}
}
