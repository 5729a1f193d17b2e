/*
 * Works out which game asset objects are missing locally and builds a named-path asset folder from
 * the stored ones. load resolves the asset index for a game version by reading the remote version
 * manifest and then that version's own JSON, saves the index as assets/indexes/localFilename.json,
 * and returns a download for each object whose file is absent or has the wrong size.
 * reconstructAssets reads that saved index and copies objects by hash into a tree keyed by asset
 * path. It does nothing unless the index file is already present, as after a successful load.
 */
package org.norredex.launcher.assets;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.norredex.launcher.WorkingDirectory;

public class AssetLoader {

    private static final Charset ENCODING = StandardCharsets.UTF_8;
    /**
     * Manifest listing game versions, each with the URL of its own metadata JSON.
     */
    private static final String versionJsonURL = "https://launchermeta.mojang.com/mc/game/version_manifest.json";

    private String mcAssetVersion;
    private String localFilename;

    public AssetLoader(String mcVersion, String localFilename) {
        this.mcAssetVersion = mcVersion;
        this.localFilename = localFilename;
    }

    private final Gson gson = new Gson();

    /**
     * Any failure is printed and whatever was collected before it is returned, so a failed version
     * lookup yields an empty set.
     */
    public HashSet<Downloadable> load() {
        HashSet<Downloadable> result = new HashSet<>();
        File assets = new File(WorkingDirectory.getWorkingDirectory(),
                "assets");
        File objectsFolder = new File(assets, "objects");
        File indexesFolder = new File(assets, "indexes");

        long start = System.nanoTime();
        try (InputStream inputStream = fetchAssetUrl(this.mcAssetVersion).openConnection().getInputStream()) {

            // Save json file for future usage
            File indexFile = new File(indexesFolder, localFilename + ".json");
            String json = IOUtils.toString(inputStream, ENCODING);
            // The raw index is saved before it is parsed, so reconstructAssets later reads exactly
            // what was downloaded here.
            FileUtils.writeStringToFile(indexFile, json, ENCODING);
            AssetIndex index = gson.fromJson(json, AssetIndex.class);

            // The entry value is passed unchanged to AssetDownloadable.
            Map<AssetIndex.AssetObject, String> m = index.getUniqueObjects();
            for (Map.Entry<AssetIndex.AssetObject, String> entry : m.entrySet()) {
                AssetIndex.AssetObject asset = entry.getKey();
                // Objects are stored under a folder named by the first two characters of their
                // hash, so a hash beginning "3f" lands in objects/3f/ followed by the full hash.
                String filename = asset.getHash().substring(0, 2) + "/" + asset.getHash();
                File file = new File(objectsFolder, filename);
                // Only presence and byte size are compared; the file content is not hashed.
                if (!file.isFile() || FileUtils.sizeOf(file) != asset.getSize()) {
                    AssetDownloadable downloadable = new AssetDownloadable(Proxy.NO_PROXY, entry.getValue(), asset, "https://resources.download.minecraft.net/", objectsFolder);
                    downloadable.setExpectedSize(asset.getSize());
                    result.add(downloadable);
                }
            }
            long end = System.nanoTime();
            long delta = end - start;

            // Nanoseconds divided by 1,000,000 gives milliseconds, so a delta of 2,500,000,000
            // prints 2500 ms.
            System.err.println("Delta time to compare resources: " + delta / 1000000l + " ms ");
        } catch (Exception e) {
            System.err.println("Couldn't download resources");
            e.printStackTrace();
        }

        return result;
    }

    private URL fetchAssetUrl(String mcAssetVersion) throws IOException {
        // Makes two network reads, the manifest and then the version JSON; any failure propagates
        // to load's catch block.
        VersionInfo versionInfo = gson.fromJson(IOUtils.toString(new URL(versionJsonURL), ENCODING), VersionInfo.class);
        VersionInfo.Version version = versionInfo.getVersion(mcAssetVersion);
        JsonParser parser = new JsonParser();
        JsonObject versionObject = parser.parse(IOUtils.toString(new URL(version.getUrl()), ENCODING)).getAsJsonObject();
        JsonObject assetIndex = versionObject.getAsJsonObject("assetIndex");
        return new URL(assetIndex.get("url").getAsString());
    }

    public File reconstructAssets(File virtualRoot) throws IOException {
        File assetsDir = new File(WorkingDirectory.getWorkingDirectory(), "assets");
        File indexDir = new File(assetsDir, "indexes");
        File objectDir = new File(assetsDir, "objects");

        File indexFile = new File(indexDir, localFilename + ".json");
        if (!indexFile.isFile()) {
            System.err.println("No assets index file " + indexFile + "; can't reconstruct assets");
            return virtualRoot;
        }
        AssetIndex index = gson.fromJson(FileUtils.readFileToString(indexFile, ENCODING), AssetIndex.class);
        System.err.println("Reconstructing virtual assets folder at " + virtualRoot.getAbsolutePath());

        // Keys of the file map are relative asset paths; each value's hash locates the stored
        // object.
        Iterator<Map.Entry<String, AssetIndex.AssetObject>> it = index.getFileMap().entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AssetIndex.AssetObject> entry = it.next();
            File target = new File(virtualRoot, entry.getKey());
            File original = new File(new File(objectDir, entry.getValue().getHash().substring(0, 2)), entry.getValue().getHash());

            // A copy is made only when the target is absent or differs in size from the stored
            // object; the false argument means the copy does not keep the source's modification
            // date.
            if (!target.isFile() || FileUtils.sizeOf(target) != FileUtils.sizeOf(original)) {
                FileUtils.copyFile(original, target, false);
            }
        }

        // A timestamp is rewritten on every call, even when nothing was copied.
        FileUtils.writeStringToFile(new File(virtualRoot, ".lastused"), new DateTypeAdapter().serializeToString(new Date()), ENCODING);
        return virtualRoot;
    }

}
