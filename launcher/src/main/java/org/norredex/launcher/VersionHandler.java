/*
 * Holds the launcher's remote settings in static state. loadVersions fetches launcherversion.php
 * under launcherURL and sorts each key=value line into version numbers, download URLs, MD5 hashes,
 * server fields or free strings. The getters read those maps for the rest of the launcher. The
 * public server fields start with built-in defaults, are overwritten by the file, and are then
 * overwritten again by system properties. Getters return 0, an empty string or null for keys the
 * file did not supply, so they show real values only after a successful loadVersions.
 */
package org.norredex.launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public class VersionHandler {

    private static final double launcherVersion = 4.0;
    /**
     * Keys with no recognised prefix or name, with quotes removed from the value. getString reads
     * them.
     */
    private static HashMap<String, String> strings = new HashMap<>();
    /**
     * Keyed by the part after the "version" prefix, so versionlauncher=4.1 is stored as launcher
     * -> 4.1.
     */
    private static HashMap<String, Double> versions = new HashMap<>();
    private static HashMap<String, String> urls = new HashMap<>();
    /**
     * MD5 hashes, lowercased, keyed by the part after the "hash" prefix.
     */
    private static HashMap<String, String> fileHashes = new HashMap<>();
    /**
     * launcherversion.php and news.php are appended to this directly, so it must keep its trailing
     * slash.
     */
    public static String launcherURL = "https://game.example/mod/2.0/";
    public static String serverName = "Norredex";
    public static String serverAddr = "game.example:25566";
    public static String skinURL = "https://s3.amazonaws.com/MinecraftSkins/";
    public static String mcAssetsVer = "1.7.2";
    public static String mcAssetsLocalName = "legacy";


    /**
     * Repeated calls add to the same maps without clearing them, so a key dropped from the file
     * keeps its old value.
     */
    public static void loadVersions(int httpTimeout) throws IOException, URISyntaxException {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            URL url = new URL(launcherURL+"launcherversion.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(httpTimeout);
            connection.setReadTimeout(httpTimeout);
            connection.connect();

            // Any 2xx code passes. A 301 gives 3 after the division and fails.
            if ((connection.getResponseCode() / 100) != 2)
                throw new IOException("Failed to load " + url+": " + connection.getResponseCode());

            is = connection.getInputStream();
            InputStreamReader streamReader = new InputStreamReader(is);
            BufferedReader in = new BufferedReader(streamReader);
            String line;
            while ((line = in.readLine()) != null) {
                // Comment lines may be indented, because the line is trimmed before the # check.
                if(line.trim().startsWith("#"))continue;
                // Only the first = splits the line, so a value may itself contain =. Lines without
                // any = are skipped.
                String[] setting = line.split("=", 2);
                if(setting.length < 2)continue;
                setting[0] = setting[0].trim();
                setting[1] = setting[1].trim();
                try{
                    // The prefix checks come first, so a key such as versionX is never stored as a
                    // plain string. replaceFirst removes exactly the prefix that startsWith
                    // matched.
                    if(setting[0].startsWith("version")){
                        versions.put(setting[0].replaceFirst("version",""), Double.valueOf(setting[1]));
                    }else if(setting[0].startsWith("url")){
                        urls.put(setting[0].replaceFirst("url",""), setting[1].replaceAll("\"", ""));
                    }else if(setting[0].startsWith("hash")){
                        fileHashes.put(setting[0].replaceFirst("hash",""), setting[1].replaceAll("\"", "").toLowerCase());
                    }else if(setting[0].equals("serverAddress")){
                        serverAddr = setting[1];
                    }else if(setting[0].equals("serverName")){
                        serverName = setting[1];
                    }else if(setting[0].equals("skinURL")){
                        skinURL = setting[1];
                    }else if(setting[0].equals("mcAssetsVer")){
                        mcAssetsVer = setting[1];
                    }else if(setting[0].equals("mcAssetsLocalName")){
                        mcAssetsLocalName = setting[1];
                    }else{
                        strings.put(setting[0], setting[1].replaceAll("\"", ""));
                    }
                }catch(Exception e){
                    // A bad number such as version=abc ends the whole load. Entries parsed before
                    // it stay in the maps.
                    throw new IOException("Failed parsing launcher version settings\nInvalid version data loaded from " + url.toString()+"\nPlease report this error");
                }
            }
            // A reply with no url entries counts as broken, even with a 2xx code.
            if(urls.isEmpty()){
                throw new IOException("Empty launcher version settings\nPlease report this error");
            }

        } finally {
            if (is != null)
                is.close();
        }

        // System properties take precedence over the loaded server settings
        String overrideSrvAddr = System.getProperty("org.norredex.mod.serverAddress");
        String overrideSrvName = System.getProperty("org.norredex.mod.serverName");
        String overrideSkinURL = System.getProperty("org.norredex.mod.skinURL");
        // The overrides run only after a successful load, because every failure above throws
        // before reaching them.
        if(overrideSrvName != null){
            serverName = overrideSrvName;
        }
        if(overrideSrvAddr != null){
            serverAddr = overrideSrvAddr;
        }
        if(overrideSkinURL != null){
            skinURL = overrideSkinURL;
        }
    }

    public static double getLauncherVersion(){
        return launcherVersion;
    }

    public static double getVersion(String type){
        // A missing type gives 0. hasVersion tells this apart from a loaded 0.
        return versions.get(type) == null ? 0 : versions.get(type);
    }

    public static String getHash(String type){
        return fileHashes.get(type) == null ? "" : fileHashes.get(type);
    }

    public static boolean hasVersion(String type){
        return versions.get(type) != null;
    }

    public static String getURL(String type){
        return urls.get(type) == null ? "" : urls.get(type);
    }

    public static String getString(String type){
        // Unlike the other getters, a missing key gives null.
        return strings.get(type);
    }

}
