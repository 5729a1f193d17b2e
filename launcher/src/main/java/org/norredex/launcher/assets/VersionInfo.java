/*
 * Models a version list whose entries pair an id with the URL of that version's details.
 */
package org.norredex.launcher.assets;

import java.util.ArrayList;
import java.util.List;

/*
 * Gson model of Mojang's version manifest
 */
public class VersionInfo {

    private List<Version> versions = new ArrayList<>();

    public Version getVersion(String id) {
        // Linear search on the exact id. Returns null when no entry matches.
        for (Version version : versions)
            if (version.id.equals(id))
                return version;
        return null;
    }

    public static class Version {
        private String id;
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
