/*
 * Fetches one asset object, which is stored under a folder named by the first two characters of
 * its hash. It can also take the object from the stock Minecraft assets folder instead.
 */
package org.norredex.launcher.assets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class AssetDownloadable extends Downloadable {

    private final AssetIndex.AssetObject asset;

    public AssetDownloadable(Proxy proxy, String name, AssetIndex.AssetObject asset, String baseUrl, File objectsFolder) throws MalformedURLException {
        super(proxy, new URL(baseUrl + getPath(asset)), new File(objectsFolder, getPath(asset)), name);
        this.asset = asset;
    }

    private static String getPath(AssetIndex.AssetObject asset) {
        // For hash ab12cd this gives ab/ab12cd. The same path follows baseUrl, which therefore
        // needs its trailing slash, and also follows the objects folder.
        return asset.getHash().substring(0, 2) + "/" + asset.getHash();
    }

    @Override
    public void tryCopyFromVanilla(File vanillaDir) throws IOException {
        File vanilla = new File(vanillaDir, "assets/objects/" + getPath(asset));
        // Only the size is compared. A file of another size is left for download, and the status
        // stays PENDING.
        if (vanilla.isFile() && vanilla.length() == asset.getSize()) {
            FileUtils.copyFile(vanilla, target);
            status = Status.UPTODATE;
        }
    }
}
