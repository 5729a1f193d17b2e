/*
 * Signs a user in with Microsoft and builds a MicrosoftAccount through a chain of HTTP calls, each
 * using the token from the one before. For a new account, acquireDeviceToken gets a code for the
 * user to enter, shown through the optional controller. checkLogin is then polled until the user
 * has entered it. refreshToken starts the same chain from a stored refresh token. Both paths meet
 * in login, which trades the Microsoft token for an Xbox Live token, then an XSTS token, then a
 * Minecraft token, and finally the profile. deviceAuth and account hold the state of one sign-in
 * per instance.
 */
package org.norredex.launcher.microsoft;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.norredex.launcher.Launcher;
import org.norredex.launcher.accounts.Accounts;
import org.norredex.launcher.guifx.AddMicrosoftAccountController;

/**
 * Microsoft sign-in by the device code flow: Microsoft OAuth token, Xbox Live user token, XSTS token,
 * Minecraft token and profile.
 */
public class MicrosoftAuthProcess {
    // Norredex's own Azure application id goes here
    public static final String CLIENT_ID = "00000000-0000-0000-0000-000000000000";
    /**
     * Sent when asking for a device code and again on refresh. offline_access is the scope under
     * which the token reply includes a refresh token.
     */
    public static final String SCOPE = "XboxLive.signin offline_access";

    private static final String DEVICE_CODE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode";
    private static final String TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String XBL_URL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String MC_LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String MC_PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile";

    private static final Gson gson = new Gson();

    private final AddMicrosoftAccountController controller;
    /**
     * Set by acquireDeviceToken and needed by every checkLogin poll.
     */
    private MicrosoftAuthDeviceAuth deviceAuth;
    /**
     * Holds the result of the last successful checkLogin or of the last refreshToken. refreshToken
     * sets it even when the refresh fails.
     */
    private MicrosoftAccount account;
    /**
     * Run after each refreshToken, on success or failure.
     */
    private Runnable callback;

    /**
     * Filled from the device-code reply: the page and code shown to the user, and the device code
     * sent back when polling.
     */
    public static class MicrosoftAuthDeviceAuth {
        @SerializedName("verification_uri")
        public String verificationUri;
        @SerializedName("user_code")
        public String userCode;
        @SerializedName("device_code")
        public String deviceCode;
    }

    private static class OAuthToken {
        @SerializedName("access_token")
        String accessToken;
        @SerializedName("refresh_token")
        String refreshToken;
    }

    /**
     * Status code and body of one HTTP exchange. For codes of 400 and up, the body comes from the
     * error stream.
     */
    private static class Reply {
        int code;
        String body;

        JsonObject json() {
            // A body that is empty or not a JSON object yields an empty object, so has checks
            // return false instead of throwing.
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (Exception e) {
                return new JsonObject();
            }
        }
    }

    public MicrosoftAuthProcess(AddMicrosoftAccountController controller) {
        this.controller = controller;
    }

    /**
     * Without a controller, no code or message is shown. Results are only returned or thrown.
     */
    public MicrosoftAuthProcess() {
        this(null);
    }

    public void acquireDeviceToken() throws IOException {
        // Any code but 200 throws before deviceAuth is set, so checkLogin without an earlier
        // successful call fails at once.
        Reply reply = post(DEVICE_CODE_URL, "client_id=" + encode(CLIENT_ID) + "&scope=" + encode(SCOPE), "application/x-www-form-urlencoded");
        if (reply.code != 200) {
            throw new IOException("Microsoft device code: " + reply.code + " " + reply.body);
        }
        deviceAuth = gson.fromJson(reply.body, MicrosoftAuthDeviceAuth.class);
        if (controller != null) {
            controller.updateAuthCode(deviceAuth);
        }
    }

    /** Polls the token endpoint once; true when the account was signed in and added, false while the code was not entered yet. */
    public boolean checkLogin() throws IOException {
        if (deviceAuth == null) {
            throw fail("No login code from Microsoft. Please close this window and try again.");
        }
        Reply reply = post(TOKEN_URL, "grant_type=" + encode("urn:ietf:params:oauth:grant-type:device_code")
                + "&client_id=" + encode(CLIENT_ID) + "&device_code=" + encode(deviceAuth.deviceCode), "application/x-www-form-urlencoded");
        if (reply.code != 200) {
            String error = reply.json().has("error") ? reply.json().get("error").getAsString() : "";
            // authorization_pending or slow_down means the user has not finished yet, so false is
            // returned and polling goes on. An unparsable error body gives an empty error and
            // falls through to the generic failure.
            if ("authorization_pending".equals(error) || "slow_down".equals(error)) {
                return false;
            }
            if ("expired_token".equals(error)) {
                throw fail("The code has expired. Please close this window and try again.");
            }
            throw fail("Microsoft sign-in failed: " + reply.code + " " + reply.body);
        }
        // The account is stored and reported only after the whole chain succeeded, because any
        // failing step throws first.
        account = login(gson.fromJson(reply.body, OAuthToken.class));
        Accounts.getInstance().putOrUpdate(account);
        setMessage("Logged in as " + account.getUsername());
        return true;
    }

    public MicrosoftAccount getAccount() {
        return account;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /** Runs the sign-in chain from a refresh token; getAccount() then holds the result (valid false on failure). */
    public void refreshToken(String refreshToken) {
        // A placeholder that holds the refresh token and is marked invalid is set first, so a
        // failed refresh still leaves getAccount with a non-null account.
        account = new MicrosoftAccount();
        account.setRefreshToken(refreshToken);
        account.setValid(false);
        try {
            Reply reply = post(TOKEN_URL, "grant_type=refresh_token&client_id=" + encode(CLIENT_ID)
                    + "&refresh_token=" + encode(refreshToken) + "&scope=" + encode(SCOPE), "application/x-www-form-urlencoded");
            if (reply.code == 200) {
                account = login(gson.fromJson(reply.body, OAuthToken.class));
            } else {
                // A refused refresh is only printed, and account keeps the invalid placeholder.
                System.out.println("Microsoft token refresh failed: " + reply.code + " " + reply.body);
            }
        } catch (Exception e) {
            // Errors from the chain are caught here too, so callers see the outcome through
            // getAccount() and its valid flag, not through an exception.
            e.printStackTrace();
        } finally {
            if (callback != null) {
                callback.run();
            }
        }
    }

    private MicrosoftAccount login(OAuthToken token) throws IOException {
        // Step one: the Microsoft access token, with the d= prefix, is exchanged for an Xbox Live
        // user token.
        JsonObject properties = new JsonObject();
        properties.addProperty("AuthMethod", "RPS");
        properties.addProperty("SiteName", "user.auth.xboxlive.com");
        properties.addProperty("RpsTicket", "d=" + token.accessToken);
        JsonObject request = new JsonObject();
        request.add("Properties", properties);
        request.addProperty("RelyingParty", "http://auth.xboxlive.com");
        request.addProperty("TokenType", "JWT");
        Reply reply = post(XBL_URL, request.toString(), "application/json");
        if (reply.code != 200) {
            throw fail("Xbox Live sign-in failed: " + reply.code + " " + reply.body);
        }
        // A 200 reply without Token makes get return null, so this ends in a NullPointerException
        // rather than an IOException. The same holds for the other fields read below.
        String xblToken = reply.json().get("Token").getAsString();

        // Step two: the user token is exchanged for an XSTS token for the Minecraft services
        // relying party.
        properties = new JsonObject();
        properties.addProperty("SandboxId", "RETAIL");
        JsonArray userTokens = new JsonArray();
        userTokens.add(xblToken);
        properties.add("UserTokens", userTokens);
        request = new JsonObject();
        request.add("Properties", properties);
        request.addProperty("RelyingParty", "rp://api.minecraftservices.com/");
        request.addProperty("TokenType", "JWT");
        reply = post(XSTS_URL, request.toString(), "application/json");
        if (reply.code != 200) {
            // XSTS explains a refusal in its XErr field. Two values get a readable message, and
            // any other gets the raw reply.
            String xerr = reply.json().has("XErr") ? reply.json().get("XErr").getAsString() : "";
            if ("2148916233".equals(xerr)) {
                throw fail("This Microsoft account has no Xbox account. Please create one first.");
            }
            if ("2148916238".equals(xerr)) {
                throw fail("This is a child account: it must be added to a family by an adult first.");
            }
            throw fail("Xbox Live (XSTS) sign-in failed: " + reply.code + " " + reply.body);
        }
        JsonObject xsts = reply.json();
        // The user hash comes from the first entry of DisplayClaims.xui and is paired with the
        // XSTS token in the next step.
        String uhs = xsts.getAsJsonObject("DisplayClaims").getAsJsonArray("xui").get(0).getAsJsonObject().get("uhs").getAsString();

        request = new JsonObject();
        // Step three: the identity string has the form XBL3.0 x=<user hash>;<XSTS token>, and it
        // buys the Minecraft access token.
        request.addProperty("identityToken", "XBL3.0 x=" + uhs + ";" + xsts.get("Token").getAsString());
        reply = post(MC_LOGIN_URL, request.toString(), "application/json");
        if (reply.code != 200) {
            throw fail("Minecraft sign-in failed: " + reply.code + " " + reply.body);
        }
        String mcToken = reply.json().get("access_token").getAsString();

        // Step four: the profile is fetched with the Minecraft token as bearer, and a 404 is read
        // as the account not owning the game.
        reply = request("GET", MC_PROFILE_URL, null, null, "Bearer " + mcToken);
        if (reply.code == 404) {
            throw fail("This Microsoft account does not own Minecraft.");
        }
        if (reply.code != 200) {
            throw fail("Minecraft profile failed: " + reply.code + " " + reply.body);
        }
        JsonObject profile = reply.json();

        // The refresh token is kept so refreshToken can run the chain again later. The Microsoft
        // access token is kept as the auth code.
        MicrosoftAccount result = new MicrosoftAccount();
        result.setUserId(profile.get("id").getAsString());
        result.setUsername(profile.get("name").getAsString());
        result.setAccessToken(mcToken);
        result.setRefreshToken(token.refreshToken);
        result.setAuthCode(token.accessToken);
        result.setValid(true);
        return result;
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw fail(...), and the
     * controller gets the message before the exception leaves.
     */
    private IOException fail(String message) {
        setMessage(message);
        return new IOException(message);
    }

    private void setMessage(String message) {
        if (controller != null) {
            controller.setMessage(message);
        }
    }

    private static String encode(String value) {
        // Form values are percent-encoded, so the space in SCOPE becomes +.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static Reply post(String url, String body, String contentType) throws IOException {
        return request("POST", url, body, contentType, null);
    }

    private static Reply request(String method, String url, String body, String contentType, String authorization) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(Launcher.HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(Launcher.getHTTPTimeout());
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (authorization != null) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // Output is enabled only when there is a body. A GET without a body sends nothing.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            Reply reply = new Reply();
            reply.code = connection.getResponseCode();
            // getInputStream throws for codes of 400 and up, so the error stream is read instead.
            // It can be null when the server sent no body, which gives an empty body.
            InputStream is = reply.code < 400 ? connection.getInputStream() : connection.getErrorStream();
            reply.body = is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
            if (is != null) {
                is.close();
            }
            return reply;
        } finally {
            // The connection is released on every path, including a failed write or read.
            connection.disconnect();
        }
    }
}
