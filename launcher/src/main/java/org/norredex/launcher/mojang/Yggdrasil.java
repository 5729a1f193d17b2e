/*
 * Talks to the authentication server at URL_CONNECTION. It builds JSON bodies for authenticate,
 * refresh and validate, POSTs them with HTTPPost, and turns each JSON reply into a
 * YggdrasilResponseAuth or a YggdrasilResponseError. doLogin and doRefresh wrap the raw calls,
 * turning error replies and I/O or JSON failures into the launcher's exception types. The raw
 * calls throw MCNetworkException when the reply body is not a JSON object.
 */
package org.norredex.launcher.mojang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.norredex.launcher.exception.BadLoginException;
import org.norredex.launcher.exception.InvalidTokenException;
import org.norredex.launcher.exception.MCNetworkException;
import org.norredex.launcher.exception.MigratedMojangAccountException;
import org.norredex.util.HTTPPost;
import org.norredex.util.HTTPReply;

public class Yggdrasil {

	static final Gson gson = (new GsonBuilder()).create();

	public static final String URL_CONNECTION = "https://authserver.mojang.com";

	public static final String CLIENT_TOKEN = "craftlandlauncher";

	/**
	 * Returns an auth response for status 200 and an error response for any other status, provided
	 * the body parses to a JSON object. A body that is valid JSON but not an object, such as an
	 * array, ends in MCNetworkException carrying the status and body.
	 */
	public static YggdrasilResponse doAuth(String username, String password, int timeOut) throws IOException, MCNetworkException {
		String request = buildAuthRequest(username, password, CLIENT_TOKEN);

		HTTPReply result = HTTPPost.executePost(URL_CONNECTION + "/authenticate", request, "application/json", timeOut);

		JsonParser parser = new JsonParser();
		JsonElement jsonElement = parser.parse(result.result);

		if (jsonElement.isJsonObject()) {
			JsonObject responseObj = (JsonObject) jsonElement;

			if (result.code == 200) {
				if (responseObj != null) {
					return new YggdrasilResponseAuth(responseObj);
				}
			} else if (responseObj != null) {
				return new YggdrasilResponseError(responseObj);
			}
		}

		throw new MCNetworkException(result.code + " Bad Reply, " + result.result);
	}

	/**
	 * An error reply whose cause is UserMigratedException becomes MigratedMojangAccountException,
	 * and any other error reply becomes BadLoginException with the server's errorMessage.
	 * IOException, IllegalStateException or JsonParseException from the request or parsing is
	 * rewrapped as MCNetworkException.
	 */
	public static YggdrasilResponseAuth doLogin(String user, String pass, int timeOut) throws MCNetworkException, MigratedMojangAccountException, BadLoginException {
		try {
			YggdrasilResponse response = doAuth(user, pass, timeOut);

			if (response instanceof YggdrasilResponseError) {
				YggdrasilResponseError error = (YggdrasilResponseError) response;

				if ("UserMigratedException".equals(error.getCause())) {
					throw new MigratedMojangAccountException();
				}
				throw new BadLoginException(error.getErrorMessage());
			}

			if (response instanceof YggdrasilResponseAuth) {
				return (YggdrasilResponseAuth) response;
			}

		} catch (IOException e) {
			throw new MCNetworkException(e);
		} catch (IllegalStateException e) {
			throw new MCNetworkException(e);
		} catch (JsonParseException e) {
			throw new MCNetworkException(e);
		}

		// Reached only if doAuth returns neither an auth nor an error response.
		throw new BadLoginException("Login failed");
	}

	/**
	 * The user argument is sent as the access token. Error replies whose error field contains
	 * ForbiddenOperationException are returned rather than thrown, so the caller can react to a
	 * rejected token. Other errors, apart from migration, become InvalidTokenException.
	 */
	public static YggdrasilResponse doRefresh(String user, int timeOut) throws Exception {
		try {
			YggdrasilResponse response = _doRefresh(user, timeOut);

			if (response instanceof YggdrasilResponseError) {
				YggdrasilResponseError error = (YggdrasilResponseError) response;

				if ("UserMigratedException".equals(error.getCause())) {
					throw new MigratedMojangAccountException();
				}
				if (error.getError().contains("ForbiddenOperationException")) {
					return error;
				}
				throw new InvalidTokenException(error.getErrorMessage());
			}

			if (response instanceof YggdrasilResponseAuth) {
				return (YggdrasilResponseAuth) response;
			}

		} catch (IOException e) {
			throw new MCNetworkException(e);
		} catch (IllegalStateException e) {
			throw new MCNetworkException(e);
		} catch (JsonParseException e) {
			throw new MCNetworkException(e);
		}

		throw new BadLoginException("Login failed");
	}

	/**
	 * Unlike doAuth, a 200 reply counts as an auth response only if it carries accessToken, and
	 * any other JSON object becomes an error response. If building either response throws, for
	 * example because an error body lacks error or errorMessage, the exception is logged and
	 * control falls through to MCNetworkException.
	 */
	private static YggdrasilResponse _doRefresh(String accessToken, int timeOut) throws Exception {
		String request = buildRefreshRequest(accessToken, CLIENT_TOKEN);

		HTTPReply result = HTTPPost.executePost(URL_CONNECTION + "/refresh", request, "application/json", timeOut);

		JsonParser parser = new JsonParser();
		JsonElement jsonElement = parser.parse(result.result);

		try {
			if (jsonElement.isJsonObject()) {
				JsonObject responseObj = (JsonObject) jsonElement;

				if (result.code == 200 && responseObj.has("accessToken")) {
					return new YggdrasilResponseAuth(responseObj);
				}
				return new YggdrasilResponseError(responseObj);
			}
		} catch (Exception ex) {
			System.err.println("While handling " + result.result);
			ex.printStackTrace();
		}

		throw new MCNetworkException(result.code + " Bad Reply, " + result.result);
	}

	/**
	 * True only when the server answers with an empty body and status 200, 202 or 204. Any body,
	 * even with a 2xx status, counts as invalid.
	 */
	public static boolean _doValidate(String accessToken, int timeOut) throws IOException, MCNetworkException {
		String request = buildValidate(accessToken, CLIENT_TOKEN);

		HTTPReply result = HTTPPost.executePost(URL_CONNECTION + "/validate", request, "application/json", timeOut);

		return result.result.isEmpty() && (result.code == 200 || result.code == 204 || result.code == 202);
	}

	/**
	 * Produces the authenticate body: an agent object with name Minecraft and version 1, plus the
	 * credentials and client token.
	 */
	public static String buildAuthRequest(String username, String password, String clientToken) {
		JsonObject root = new JsonObject();

		JsonObject agent = new JsonObject();
		agent.addProperty("name", "Minecraft");
		agent.addProperty("version", 1);
		root.add("agent", agent);

		root.addProperty("username", username);
		root.addProperty("password", password);
		root.addProperty("clientToken", clientToken);

		return gson.toJson(root);
	}

	public static String buildRefreshRequest(String accessToken, String clientToken) {
		JsonObject root = new JsonObject();

		root.addProperty("accessToken", accessToken);
		root.addProperty("clientToken", clientToken);

		return gson.toJson(root);
	}

	public static String buildValidate(String accessToken, String clientToken) {
		JsonObject root = new JsonObject();

		root.addProperty("accessToken", accessToken);

		return gson.toJson(root);
	}

}
