/*
 * Carries only the boolean outcome of a token validation check, fixed at construction.
 */
package org.norredex.launcher.mojang;

public class YggdrasilResponseValidate extends YggdrasilResponse {
	private final boolean isValid;

	public YggdrasilResponseValidate(boolean isValid) {
		this.isValid = isValid;
	}

	public boolean isValid() {
		return isValid;
	}
}
