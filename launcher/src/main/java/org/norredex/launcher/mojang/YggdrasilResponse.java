/*
 * Common supertype for parsed replies, so callers branch with instanceof.
 */
package org.norredex.launcher.mojang;

public abstract class YggdrasilResponse {
}
