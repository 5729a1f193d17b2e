/*
 * STAND-IN (not part of the product): one local server for the servers these machines lack.
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, routed by Host header and path; a run reaches it
 * through stubs/hosts (-Djdk.net.hosts.file) and the certificate this class makes, found by the
 * product as its bundled ca_letsencyrpt.cer through -Xbootclasspath/a:stubs/target/ca, and by the loader
 * through the trust store stubs/target/standin/truststore.p12 (see stubs/java).
 * It stands in for:
 *  - the launcher server at https://launcher.example/mod/2.0/ and https://game.example/mod/2.0/
 *    (launcherversion.php, extraDownloads.php, news.php and the zips/jars they name) and the
 *    crash-log upload https://launcher.example/debug/post.php?type=N;
 *  - Mojang's Yggdrasil sign-in (authserver.mojang.com) and asset servers (launchermeta.mojang.com,
 *    resources.download.minecraft.net);
 *  - Microsoft's device-code sign-in (login.microsoftonline.com, user.auth.xboxlive.com,
 *    xsts.auth.xboxlive.com, api.minecraftservices.com);
 *  - the skin server (launcher-site.example/skins/uuid/...).
 * Everything it serves is built when it starts; nothing binary is committed.
 */
package org.norredex.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    /** Every host the product names; stubs/hosts and the certificate cover the same names. */
    static final String[] HOSTS = {"launcher.example", "game.example", "launcher-site.example", "skins.example",
            "authserver.mojang.com", "launchermeta.mojang.com", "resources.download.minecraft.net",
            "login.microsoftonline.com", "user.auth.xboxlive.com", "xsts.auth.xboxlive.com", "api.minecraftservices.com"};
    static final String JSON = "application/json";
    static final char[] PW = "changeit".toCharArray();
    static final long ZIP_TIME = 1700000000000L; // fixed entry time: same zip bytes (and MD5) on every start
    static final String USER = "player@example.com", PASSWORD = "secret", PLAYER = "Player";
    static final String PLAYER_ID = "5f8a2e3c4b1d4e6f9a7b8c9d0e1f2a3b", MS_PLAYER = "MsPlayer", MS_PLAYER_ID = "7c1e4a2b9d3f4c5e8a6b0d1c2e3f4a5b";
    static final String UHS = "4242424242424242";
    static final String LWJGL_NATIVES = "linux_lwjgl:liblwjgl.so,liblwjgl64.so,libjinput-linux64.so;win_lwjgl:lwjgl.dll,lwjgl64.dll,jinput-raw_64.dll;"
            + "mac_lwjgl:liblwjgl.dylib,libjinput-osx.jnilib;mac_16_lwjgl:liblwjgl.jnilib;sun_lwjgl:liblwjgl.so,liblwjgl64.so";
    static final String[] LIBRARIES = {"guava-18.0.jar", "gson-2.2.4.jar", "trove-3.0.3.jar", "commons-lang3-3.1.jar"};
    static final String BASS = "NativeBass_jar:NativeBass.jar;natives_linux64:libbass.so;natives_linux32:libbass.so;"
            + "natives_win64:bass.dll;natives_win32:bass.dll;natives_mac:libbass.dylib";
    static final String[] PROFILES = {"profiles/default.txt", "profiles/Stand In.txt"};
    /** Asset versions served by the Mojang stand-in: version id, asset index id, virtual. */
    static final String[][] MC_VERSIONS = {{"1.7.10", "1.7.10", "true"}, {"1.8.9", "1.8", "false"}};

    static StandInServer instance;
    static boolean verbose;
    /** launcherversion.php lines that are not url/hash lines; tests may change them with setVersion. */
    static final Map<String, String> props = java.util.Collections.synchronizedMap(new LinkedHashMap<>());

    final File root, dir, cert;
    final Map<String, byte[]> files = new HashMap<>(); // launcher server files, by path below /mod/2.0/
    final Map<String, byte[]> mojang = new HashMap<>(); // Mojang stand-in files, by host + path
    final Map<String, Boolean> deviceCodes = new ConcurrentHashMap<>(); // device_code -> granted
    final Set<String> tokens = ConcurrentHashMap.newKeySet(); // every token handed out, each with its kind as prefix; kept in tokens.txt
    final Gson gson = new Gson();

    static {
        String[] keys = {"newlauncher", "loader", "mod", "preview", "resources", "libraries", "bass", "profiles", "memtest"};
        for (String k : keys) props.put("version" + k, k.endsWith("launcher") || k.equals("loader") ? "4.0" : "1.0");
        for (String l : LWJGL_NATIVES.split(";")) props.put("version" + l.split(":")[0], "1.0");
        props.put("serverName", "Norredex Stand-in");
        props.put("serverAddress", "game.example:25566");
        props.put("skinURL", "http://launcher-site.example/skins/uuid/");
        props.put("mcAssetsVer", "1.7.10");
        props.put("mcAssetsLocalName", "legacy");
    }

    /** Starts the stand-ins once per JVM (makes the certificate first) and returns them. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server failed to start", e);
            }
        }
        return instance;
    }

    /** Test hook: sets the versionKEY line of launcherversion.php (null removes it), e.g. setVersion("mod", "1.1"). */
    public static void setVersion(String key, String value) {
        if (value == null) props.remove("version" + key);
        else props.put("version" + key, value);
    }

    /** Where the stand-in keeps its state, e.g. the received debug posts debug-post-N.txt. */
    public static Path stateDir() {
        return start().dir.toPath();
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        StandInServer s = start();
        System.out.println("Stand-in server on http://127.0.0.1:80 and https://127.0.0.1:443 for " + String.join(" ", HOSTS));
        System.out.println("certificate: " + s.cert);
        System.out.println("debug posts: " + new File(s.dir, "debug-post-<type>.txt"));
        System.out.println("known user " + USER + " / " + PASSWORD + "; Microsoft sign-in is granted when https://login.microsoftonline.com/devicelogin is opened");
        Thread.currentThread().join();
    }

    StandInServer() throws Exception {
        root = findRoot();
        dir = new File(root, "stubs/target/standin");
        cert = new File(root, "stubs/target/ca/org/norredex/launcher/ca_letsencyrpt.cer");
        dir.mkdirs();
        File saved = new File(dir, "tokens.txt");
        if (saved.isFile()) tokens.addAll(Files.readAllLines(saved.toPath()));
        SSLContext ssl = makeCertificate();
        build();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
        }
    }

    /** The repository root: the folder above the code location (stubs/target/classes or the stubs jar) holding stubs/hosts. */
    static File findRoot() throws Exception {
        File[] starts = {new File(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()), new File("").getAbsoluteFile()};
        for (File d : starts)
            for (; d != null; d = d.getParentFile())
                if (new File(d, "stubs/hosts").isFile() && new File(d, "pom.xml").isFile()) return d;
        throw new IOException("repository root (with stubs/hosts) not found from " + starts[0]);
    }

    /** Makes (once) a self-signed certificate for every host with keytool, exports it for the product's trust and returns the TLS context. */
    SSLContext makeCertificate() throws Exception {
        File ks = new File(dir, "standin.p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (ks.isFile()) {
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, PW);
                X509Certificate c = (X509Certificate) store.getCertificate("standin");
                c.checkValidity();
                String names = String.valueOf(c.getSubjectAlternativeNames());
                for (String h : HOSTS) if (!names.contains(h + "]")) throw new IOException("certificate lacks " + h);
            } catch (Exception e) {
                ks.delete(); // made for other hosts or expired: make a new one
            }
        }
        if (!ks.isFile()) {
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String h : HOSTS) san.append(",dns:").append(h);
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=Norredex stand-in server", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", new String(PW), "-keypass", new String(PW)).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, PW);
            }
        }
        cert.getParentFile().mkdirs();
        Files.write(cert.toPath(), store.getCertificate("standin").getEncoded());
        // the same certificate as a trust store for the loader, which trusts what the JVM trusts (see stubs/java)
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("standin", store.getCertificate("standin"));
        try (OutputStream out = Files.newOutputStream(new File(dir, "truststore.p12").toPath())) {
            trust.store(out, PW);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Builds the zips, jars and JSON documents the stand-ins serve. */
    void build() throws Exception {
        byte[] game = zip("net/minecraft/client/Minecraft.class", classBytes("net.minecraft.client.Minecraft"));
        files.put("mod.zip", zip("bin/minecraft.jar", game));
        files.put("preview.zip", zip("bin/minecraft.jar", game, "bin/preview.txt", "stand-in preview build"));
        files.put("resources.zip", zip("Resources/norredex/standin.txt", "stand-in resources"));
        for (String l : LWJGL_NATIVES.split(";")) {
            String[] nl = l.split(":");
            List<Object> entries = new java.util.ArrayList<>(List.of("bin/lwjgl.jar", fakeJar("lwjgl"), "bin/jinput.jar", fakeJar("jinput"), "bin/lwjgl_util.jar", fakeJar("lwjgl_util")));
            for (String n : nl[1].split(",")) entries.addAll(List.of("bin/natives/" + n, "stand-in native library"));
            files.put(nl[0] + ".zip", zip(entries.toArray()));
        }
        List<Object> libs = new java.util.ArrayList<>();
        for (String l : LIBRARIES) libs.addAll(List.of("bin/" + l, fakeJar(l)));
        files.put("libraries.zip", zip(libs.toArray()));
        for (String b : BASS.split(";")) {
            String[] nf = b.split(":");
            files.put("bass/" + nf[0] + ".zip", zip(nf[1], nf[1].endsWith(".jar") ? fakeJar(nf[1]) : "stand-in native library".getBytes()));
        }
        files.put("memtest.jar", zip("TestMemSetting.class", classBytes("TestMemSetting")));
        StringBuilder list = new StringBuilder("# stand-in profiles: path;md5\n");
        for (String p : PROFILES) {
            byte[] content = ("stand-in profile " + p + "\n").getBytes(StandardCharsets.UTF_8);
            files.put("profilesdata/" + p, content);
            list.append(p).append(';').append(md5(content)).append('\n');
        }
        files.put("profiles.txt", list.toString().getBytes(StandardCharsets.UTF_8));
        files.put("extra/resourcepack_standin.zip", zip("pack.mcmeta", "{\"pack\":{\"pack_format\":1,\"description\":\"Norredex stand-in pack\"}}"));
        files.put("extra/standin-extra.txt", "stand-in extra download\n".getBytes(StandardCharsets.UTF_8));

        // Mojang: objects -> asset index -> version JSON -> manifest, each naming the SHA-1 of the next
        Map<String, byte[]> objects = new LinkedHashMap<>();
        objects.put("icons/icon_16x16.png", png(16, 16, "icon", false));
        objects.put("sound/random/click.ogg", "stand-in sound".getBytes());
        objects.put("sound3/random/click.ogg", "stand-in sound".getBytes()); // same object under two names, as in real indexes
        objects.put("lang/en_US.lang", "gui.done=Done\n".getBytes());
        objects.put("norredex/standin.txt", "stand-in asset\n".getBytes());
        JsonArray versions = new JsonArray();
        JsonObject objs = new JsonObject();
        long total = 0;
        for (Map.Entry<String, byte[]> e : objects.entrySet()) {
            String hash = sha1(e.getValue());
            objs.add(e.getKey(), json("hash", hash, "size", e.getValue().length));
            if (mojang.put("resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, e.getValue()) == null) total += e.getValue().length;
        }
        String latest = null, times = "2020-01-01T00:00:00+00:00";
        for (String[] v : MC_VERSIONS) {
            JsonObject index = Boolean.parseBoolean(v[2]) ? json("virtual", true, "objects", objs) : json("objects", objs);
            String indexUrl = meta(index, v[1]);
            JsonObject version = json("id", v[0], "type", "release", "time", times, "releaseTime", times, "assets", v[1],
                    "assetIndex", json("id", v[1], "sha1", indexUrl.split("/")[5], "size", gson.toJson(index).getBytes(StandardCharsets.UTF_8).length,
                            "totalSize", total, "url", indexUrl), "mainClass", "net.minecraft.client.main.Main");
            versions.add(json("id", v[0], "type", "release", "url", meta(version, v[0]), "time", times, "releaseTime", times));
            latest = v[0];
        }
        // Lists only the versions in MC_VERSIONS and names a release as latest.snapshot. Mojang's
        // manifest lists every version and names a snapshot there.
        mojang.put("launchermeta.mojang.com/mc/game/version_manifest.json",
                gson.toJson(json("latest", json("release", latest, "snapshot", latest), "versions", versions)).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a JSON document at launchermeta.mojang.com/v1/packages/SHA1/NAME.json and returns its URL. */
    String meta(JsonObject doc, String name) {
        byte[] b = gson.toJson(doc).getBytes(StandardCharsets.UTF_8);
        String path = "/v1/packages/" + sha1(b) + "/" + name + ".json";
        mojang.put("launchermeta.mojang.com" + path, b);
        return "https://launchermeta.mojang.com" + path;
    }

    void handle(HttpExchange x) {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).toLowerCase().replaceFirst(":\\d+$", "");
        String path = x.getRequestURI().getPath(), hp = host + path;
        int code = 500;
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            if (hp.startsWith("launcher.example/mod/2.0/") || hp.startsWith("game.example/mod/2.0/"))
                code = launcherServer(x, path.substring("/mod/2.0/".length()), (x instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host + "/mod/2.0/");
            else if (hp.equals("launcher.example/debug/post.php")) {
                String type = String.valueOf(x.getRequestURI().getQuery()).replaceAll("\\D", "");
                Files.write(new File(dir, "debug-post-" + type + ".txt").toPath(), body);
                code = send(x, 200, "text/plain", "OK");
            } else if (host.equals("authserver.mojang.com"))
                code = yggdrasil(x, path, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
            else if (mojang.containsKey(hp))
                code = send(x, 200, hp.endsWith(".json") ? JSON : "application/octet-stream", mojang.get(hp));
            else if (host.equals("login.microsoftonline.com") || host.endsWith("xboxlive.com") || host.equals("api.minecraftservices.com"))
                code = microsoft(x, hp, new String(body, StandardCharsets.UTF_8));
            else if ((host.equals("launcher-site.example") || host.equals("skins.example")) && path.startsWith("/skins/uuid/")) {
                String q = String.valueOf(x.getRequestURI().getQuery()), id = path.substring(12).replaceFirst("/.*", "");
                int size = q.matches(".*size=\\d{1,3}.*") ? Math.min(512, Integer.parseInt(q.replaceFirst(".*size=(\\d+).*", "$1"))) : 64;
                code = send(x, 200, "image/png", path.endsWith("/head") ? png(size, size, id, false) : png(64, 64, id, true));
            } else if (host.equals("launcher-site.example"))
                code = send(x, 200, "text/html", "<html><body><h1>Norredex stand-in site</h1><p>" + path + "</p></body></html>");
            else
                code = send(x, 404, "text/plain", "stand-in: nothing at " + hp);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(x, 500, "text/plain", "stand-in error: " + t);
            } catch (IOException ignored) {
            }
        } finally {
            x.close();
            if (verbose) System.out.println(x.getRequestMethod() + " " + hp + " -> " + code);
        }
    }

    int launcherServer(HttpExchange x, String name, String base) throws Exception {
        if (name.equals("launcherversion.php")) {
            StringBuilder s = new StringBuilder("# Norredex stand-in launcher server\n");
            Map<String, String> urls = new LinkedHashMap<>();
            urls.put("newlauncher", "launcher.jar");
            urls.put("loader", "craftlandloader.jar");
            for (String f : new java.util.TreeSet<>(files.keySet())) if (f.endsWith(".zip") && !f.contains("/")) urls.put(f.replace(".zip", ""), f);
            urls.put("bass", "bass/");
            urls.put("profiles", "profiles.txt");
            urls.put("profilesPath", "profilesdata/");
            urls.put("memtest", "memtest.jar");
            synchronized (props) {
                for (Map.Entry<String, String> e : props.entrySet()) s.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            for (Map.Entry<String, String> e : urls.entrySet()) {
                s.append("url").append(e.getKey()).append('=').append(base).append(e.getValue()).append('\n');
                byte[] f = file(e.getValue());
                if (f != null) s.append("hash").append(e.getKey()).append('=').append(md5(f)).append('\n');
            }
            return send(x, 200, "text/plain", s.toString());
        }
        if (name.equals("extraDownloads.php")) {
            StringBuilder s = new StringBuilder();
            String[][] extras = {{"resourcepack_standin", "Stand-in Resource Pack", "A resource pack from the stand-in server", "extra/resourcepack_standin.zip", "resourcepack_standin.zip"},
                    {"standin_extra", "Stand-in Extra", "An extra file from the stand-in server", "extra/standin-extra.txt", "standin-extra.txt"}};
            for (String[] e : extras)
                s.append(String.join("\n", e[0], e[1], e[2], base + e[3], e[4], props.getOrDefault("version" + e[0], "1"))).append("\n-\n");
            return send(x, 200, "text/plain", s.toString());
        }
        if (name.equals("news.php"))
            return send(x, 200, "text/plain", "Welcome to the stand-in server\nThis news comes from the Norredex stand-in server.\nIt runs on this machine.\n-\n"
                    + "Stand-in mod " + props.get("versionmod") + "\nThe stand-in game prints its arguments instead of playing.\n-\n");
        byte[] f = file(name);
        return f == null ? send(x, 404, "text/plain", "stand-in: no file " + name) : send(x, 200, "application/octet-stream", f);
    }

    /** A served file: built at start, or the build's launcher.jar / craftlandloader.jar as they are now. */
    byte[] file(String name) throws IOException {
        File built = name.equals("launcher.jar") ? new File(root, "launcher/target/launcher.jar")
                : name.equals("craftlandloader.jar") ? new File(root, "loader/target/craftlandloader.jar") : null;
        if (built != null) return built.isFile() ? Files.readAllBytes(built.toPath()) : null;
        return files.get(name);
    }

    int yggdrasil(HttpExchange x, String path, JsonObject req) throws IOException {
        String at = String.valueOf(jsonString(req, "accessToken"));
        if (path.equals("/authenticate")) {
            if (!USER.equals(jsonString(req, "username")) || !PASSWORD.equals(jsonString(req, "password")))
                return send(x, 403, JSON, json("error", "ForbiddenOperationException", "errorMessage", "Invalid credentials. Invalid username or password."));
            at = token("ygg-");
        } else if (!at.startsWith("ygg-") || !tokens.contains(at)) {
            return send(x, 403, JSON, json("error", "ForbiddenOperationException", "errorMessage", "Invalid token."));
        } else if (path.equals("/validate")) {
            return send(x, 204, JSON, "");
        } else if (!path.equals("/refresh")) {
            return send(x, 404, JSON, json("error", "Not Found", "errorMessage", "The server has not found anything matching the request URI"));
        }
        JsonObject profile = json("id", PLAYER_ID, "name", PLAYER);
        // On /refresh the access token sent in comes back unchanged, where Yggdrasil issued a new
        // one. Every answer names the same profile, Player.
        JsonObject res = json("accessToken", at, "clientToken", String.valueOf(jsonString(req, "clientToken")), "selectedProfile", profile);
        if (path.equals("/authenticate")) res.add("availableProfiles", array(profile));
        return send(x, 200, JSON, res);
    }

    /** Microsoft's device-code sign-in, then Xbox Live, XSTS and Minecraft services, as MicrosoftAuthProcess calls them. */
    int microsoft(HttpExchange x, String hp, String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        JsonObject req = body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        for (String kv : body.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2) form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1], StandardCharsets.UTF_8));
        }
        JsonObject p = req.has("Properties") ? req.getAsJsonObject("Properties") : new JsonObject();
        switch (hp) {
            case "login.microsoftonline.com/consumers/oauth2/v2.0/devicecode": {
                String code = token("dc-"), user = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
                deviceCodes.put(code, false);
                // Although expires_in says 900 seconds, the code stays in deviceCodes as long as
                // the server runs, so here it never expires as Microsoft's codes do.
                return send(x, 200, JSON, json("device_code", code, "user_code", user, "verification_uri", "https://login.microsoftonline.com/devicelogin",
                        "expires_in", 900, "interval", 1, "message", "To sign in, use a web browser to open the page https://login.microsoftonline.com/devicelogin and enter the code " + user + " to authenticate."));
            }
            // At Microsoft the user types the user code and signs in, which grants only that code.
            // Here a request with no code and no sign-in grants the codes of every caller at once.
            case "login.microsoftonline.com/devicelogin": // the verification page: opening it grants every pending code
                deviceCodes.replaceAll((k, v) -> true);
                return send(x, 200, "text/html", "<html><body><h1>Norredex stand-in Microsoft sign-in</h1><p>You are signed in; return to the launcher.</p></body></html>");
            case "login.microsoftonline.com/consumers/oauth2/v2.0/token": {
                // client_id and scope are never read here, though Microsoft's token endpoint
                // requires client_id.
                String grant = String.valueOf(form.get("grant_type")), rt = String.valueOf(form.get("refresh_token"));
                if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
                    Boolean granted = deviceCodes.get(String.valueOf(form.get("device_code")));
                    if (granted == null) return send(x, 400, JSON, json("error", "expired_token"));
                    if (!granted) return send(x, 400, JSON, json("error", "authorization_pending", "error_description", "The user has not yet signed in."));
                } else if (!grant.equals("refresh_token") || !rt.startsWith("ms-rt-") || !tokens.contains(rt)) {
                    return send(x, 400, JSON, json("error", "invalid_grant"));
                }
                return send(x, 200, JSON, json("token_type", "Bearer", "scope", "XboxLive.signin offline_access", "expires_in", 3600,
                        "access_token", token("ms-at-"), "refresh_token", token("ms-rt-")));
            }
            case "user.auth.xboxlive.com/user/authenticate":
            case "xsts.auth.xboxlive.com/xsts/authorize": {
                boolean xsts = hp.startsWith("xsts");
                String t = xsts ? (p.has("UserTokens") ? p.getAsJsonArray("UserTokens").get(0).getAsString() : "")
                        : String.valueOf(jsonString(p, "RpsTicket")).replaceFirst("^[dt]=", "");
                // Only the token is checked; RelyingParty, AuthMethod and SiteName are ignored. So
                // unlike Xbox Live, XSTS issues the same kind of token whatever relying party is
                // asked for.
                if (!t.startsWith(xsts ? "xbl-" : "ms-at-") || !tokens.contains(t)) return send(x, 401, JSON, json("XErr", 0, "Message", "invalid token"));
                // IssueInstant, NotAfter and the user hash are fixed for every caller. Xbox Live
                // stamps the time of issue, gives a limited lifetime and a hash per user.
                return send(x, 200, JSON, json("IssueInstant", "2020-01-01T00:00:00.0000000Z", "NotAfter", "2099-01-01T00:00:00.0000000Z",
                        "Token", token(xsts ? "xsts-" : "xbl-"), "DisplayClaims", json("xui", array(json("uhs", UHS)))));
            }
            case "api.minecraftservices.com/authentication/login_with_xbox": {
                String xsts = String.valueOf(jsonString(req, "identityToken")).replaceFirst("^XBL3\\.0 x=" + UHS + ";", "");
                if (!xsts.startsWith("xsts-") || !tokens.contains(xsts)) return send(x, 401, JSON, json("error", "UNAUTHORIZED"));
                return send(x, 200, JSON, json("username", UUID.randomUUID().toString(), "roles", new JsonArray(), "access_token", token("mc-"),
                        "token_type", "Bearer", "expires_in", 86400));
            }
            case "api.minecraftservices.com/minecraft/profile": {
                String t = String.valueOf(x.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
                if (!t.startsWith("mc-") || !tokens.contains(t)) return send(x, 401, JSON, json("path", "/minecraft/profile", "errorType", "UNAUTHORIZED", "error", "UNAUTHORIZED"));
                // Every valid token gets the same profile, MsPlayer, with no skins or capes. The
                // real service answers with the signed-in player's own profile.
                return send(x, 200, JSON, json("id", MS_PLAYER_ID, "name", MS_PLAYER, "skins", new JsonArray(), "capes", new JsonArray()));
            }
            default:
                return send(x, 404, JSON, json("error", "not_found"));
        }
    }

    String token(String kind) {
        String t = kind + UUID.randomUUID().toString().replace("-", "");
        tokens.add(t);
        try {
            Files.writeString(new File(dir, "tokens.txt").toPath(), t + "\n", java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return t;
    }

    /** A JSON object from key/value pairs (values: String, Number, Boolean or JsonElement). */
    static JsonObject json(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else o.addProperty((String) kv[i], (String) v);
        }
        return o;
    }

    static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    static String jsonString(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    static int send(HttpExchange x, int code, String type, Object body) throws IOException {
        byte[] b = body instanceof byte[] ? (byte[]) body : (body instanceof JsonElement ? new Gson().toJson((JsonElement) body) : body.toString()).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        return code;
    }

    /** A zip of name/content pairs (content: byte[] or String), with fixed entry times. */
    static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                ZipEntry e = new ZipEntry((String) entries[i]);
                e.setTime(ZIP_TIME);
                z.putNextEntry(e);
                Object c = entries[i + 1];
                z.write(c instanceof byte[] ? (byte[]) c : c.toString().getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] fakeJar(String name) throws IOException {
        return zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n", "standin.txt", "stand-in for " + name);
    }

    static byte[] classBytes(String className) throws IOException {
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) throw new IOException("stand-in class " + className + " not found");
            return in.readAllBytes();
        }
    }

    /** A PNG with colours from the seed: a 64x64 skin (face at 8,8) or a plain face picture. */
    static byte[] png(int w, int h, String seed, boolean skin) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xFF000000 | seed.hashCode(), true));
        g.fillRect(0, 0, skin ? 64 : w, skin ? 32 : h);
        g.setColor(new Color(0xFFC89070, true));
        g.fillRect(skin ? 8 : w / 8, skin ? 8 : h / 8, skin ? 8 : w * 3 / 4, skin ? 8 : h * 3 / 4);
        if (skin) {
            g.setColor(new Color(0xFF3050A0, true));
            g.fillRect(16, 48, 32, 16);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String md5(byte[] b) {
        return digest("MD5", b);
    }

    static String sha1(byte[] b) {
        return digest("SHA-1", b);
    }

    static String digest(String alg, byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte d : MessageDigest.getInstance(alg).digest(b)) s.append(String.format("%02x", d));
            return s.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
