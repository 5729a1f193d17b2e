/*
 * Keeps launcher settings as string pairs in config/launcher.properties under the working
 * directory, one "key: value" per line. load replaces the whole map, and each setter saves the
 * whole file at once. Every member synchronizes on the singleton, so loads, writes and reads never
 * interleave.
 */
package org.norredex.launcher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LauncherSettings {

    private static final LauncherSettings instance = new LauncherSettings();

    public static LauncherSettings getInstance() {
        return instance;
    }

    private HashMap<String, String> map = new HashMap<>();

    private File getFile(){
        return new File(WorkingDirectory.getWorkingDirectory(), "config"+File.separator + "launcher.properties");
    }

    public synchronized void load(){
        File f = getFile();
        HashMap<String, String> load = new HashMap<>();
        try {
            if (f.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(f))) {
                    String line;
                    while ((line = br.readLine()) != null){
                        if (!line.isEmpty() && !line.startsWith("#") && line.contains(": ")){
                            // The split is limited to 2 pieces, so values may contain ": "; for
                            // example, "path: a: b" gives key "path" and value "a: b". With
                            // duplicate keys, the last one wins.
                            String[] args = line.split(": ", 2);
                            if (args.length > 1)
                                load.put(args[0], args[1]);
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The map is replaced even after a read error, so entries parsed before the failure are
        // kept, and a missing file leaves the map empty.
        map = load;
    }

    public synchronized void write(){
        File f = getFile();
        f.getParentFile().mkdirs();
        try {
            if (f.exists())
                f.delete();

            // Entries are written in HashMap order, and comment lines dropped by load are not
            // written back.
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {
                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                while (it.hasNext()){
                    Map.Entry<String, String> entry = it.next();
                    String line = entry.getKey() + ": "+entry.getValue()+"\n";
                    writer.append(line);
                }
                writer.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setInteger(String key, Integer value) {
        // Null is stored as "0".
        map.put(key, String.valueOf((value == null ? 0 : value)));
        write();
    }

    public synchronized void setBoolean(String key, Boolean value) {
        map.put(key, (value != null && value) ? "true" : "false");
        write();
    }

    public synchronized void setString(String key, String value) {
        // String.valueOf stores null as the text "null".
        map.put(key, String.valueOf(value));
        write();
    }

    public synchronized int getInt(String key, int def){
        String s = map.get(key);
        if (s != null){
            try {
                // A value that can't be parsed is logged and def is returned.
                return Integer.parseInt(s);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return def;
    }

    public synchronized Integer getInt(String key){
        return getInt(key, 0);
    }

    public synchronized String getString(String key){
        return map.get(key);
    }

    public synchronized String getString(String key, String def){
        String s = map.get(key);
        return s == null ? def : s;
    }

    public synchronized boolean getBoolean(String optionName, boolean def) {
        String s = map.get(optionName);
        if (s != null){
            try {
                // parseBoolean is true only for "true" in any letter case; any other stored value
                // gives false, and def is used only when the key is missing.
                return Boolean.parseBoolean(s);
            }catch (Exception e){
                e.printStackTrace();
                return def;
            }
        }
        return def;
    }

    public synchronized boolean getBoolean(String key){
        return getBoolean(key, false);
    }
}
