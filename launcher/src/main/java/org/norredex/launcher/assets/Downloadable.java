/*
 * Base for files the launcher fetches. Each instance holds a source URL, a target file and a
 * status that goes from PENDING to UPTODATE. The change happens once the file is downloaded, or
 * once a subclass copies it from a stock Minecraft folder. download skips files that are already
 * up to date and counts every real try, and getNumAttempts reads the count.
 */
package org.norredex.launcher.assets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.norredex.launcher.Launcher;
import org.norredex.launcher.exception.MCNetworkException;

public abstract class Downloadable {

    public enum Status { PENDING, UPTODATE }

    private final Proxy proxy;
    private final URL url;
    protected final File target;
    private final String name;
    protected Status status = Status.PENDING;
    private long expectedSize;
    private int numAttempts;

    public Downloadable(Proxy proxy, URL url, File target, String name) {
        this.proxy = proxy;
        this.url = url;
        this.target = target;
        this.name = name;
    }

    public Status getStatus() {
        return status;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    public void setExpectedSize(long expectedSize) {
        this.expectedSize = expectedSize;
    }

    public int getNumAttempts() {
        return numAttempts;
    }

    public String getName() {
        return name;
    }

    /*
     * Copies the file from Minecraft's own folder when it is there; marks it up to date
     */
    public abstract void tryCopyFromVanilla(File vanillaDir) throws IOException;

    /*
     * Downloads the file unless it is up to date; every call counts as an attempt
     */
    public void download() throws MCNetworkException {
        if (status == Status.UPTODATE)
            return;
        // The try is counted before the request, so a failed try counts too.
        numAttempts++;
        try {
            // openConnection rejects a null proxy. Proxy.NO_PROXY gives a direct connection.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
            connection.setConnectTimeout(Launcher.HTTP_CONNECT_TIMEOUT);
            connection.setReadTimeout(Launcher.HTTP_TIMEOUT);
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("Failed to load " + url + ": " + connection.getResponseCode());
            try (InputStream is = connection.getInputStream()) {
                // Parent folders of the target are created as needed. The status changes only
                // after the copy has finished.
                FileUtils.copyInputStreamToFile(is, target);
            }
            status = Status.UPTODATE;
        } catch (IOException e) {
            // Every I/O failure, including a non-2xx code, reaches the caller as
            // MCNetworkException.
            throw new MCNetworkException(e);
        }
    }
}
