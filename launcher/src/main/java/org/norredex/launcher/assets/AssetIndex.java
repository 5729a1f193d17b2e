/*
 * Models an asset index as a map from asset names to content objects. Objects with equal hash and
 * size count as the same object.
 */
package org.norredex.launcher.assets;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/*
 * Gson model of Mojang's asset index
 */
public class AssetIndex {

    private Map<String, AssetObject> objects = new LinkedHashMap<>();

    public Map<String, AssetObject> getFileMap() {
        return objects;
    }

    /*
     * Every distinct object once, with one of its names
     */
    public Map<AssetObject, String> getUniqueObjects() {
        Map<AssetObject, String> result = new HashMap<>();
        // Equal objects share one key, so a later name for the same content overwrites an earlier
        // one. Names a and b with one hash give a single entry mapped to b, the later one in the
        // index's order.
        for (Map.Entry<String, AssetObject> entry : objects.entrySet())
            result.put(entry.getValue(), entry.getKey());
        return result;
    }

    public static class AssetObject {
        private String hash;
        private long size;

        public String getHash() {
            return hash;
        }

        public long getSize() {
            return size;
        }

        @Override
        public boolean equals(Object o) {
            // Both size and hash must match. Two null hashes count as equal.
            return o instanceof AssetObject && size == ((AssetObject) o).size && Objects.equals(hash, ((AssetObject) o).hash);
        }

        @Override
        public int hashCode() {
            return Objects.hash(hash, size);
        }
    }
}
