/*
 * Copies one URL into a local file through an 8192-byte buffer, reporting progress to the
 * MainLauncher listener. It reports 0 before the body, a percentage after each chunk when the
 * length is known, and 100 at the end. A status outside 2xx throws before the file is opened, so
 * no file is created.
 */
package org.norredex.launcher.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Download
{
    private final MainLauncher listener;
    private final String url;
    private final String path;

    public Download(MainLauncher listener, String url, String path)
    {
        this.listener = listener;
        this.url = url;
        this.path = path;
    }

    public void load() throws IOException
    {
        String name = new File(path).getName();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Integer division keeps only the class of the code: 404 gives 4 and throws, while 200
            // or 206 gives 2.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("Failed to load " + url + ": " + connection.getResponseCode());
            }
            long length = connection.getContentLengthLong();
            long done = 0;
            listener.stateChanged(name, 0.0F);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Without a Content-Length the length is -1, so only 0 and 100 are reported.
                    // If a read brings the total to 8192 of 16384 bytes, 50.0 is reported.
                    if (length > 0) {
                        listener.stateChanged(name, done * 100.0F / length);
                    }
                }
            }
            listener.stateChanged(name, 100.0F);
        } finally {
            connection.disconnect();
        }
    }
}
