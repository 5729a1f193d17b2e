/*
 * Downloads an image over HTTP and decodes it on a SwingWorker background thread, leaving the
 * decoded image in image, or a message in error, for the subclass's done() to read. Every failure
 * is caught and stored, never thrown. runSync performs the same load on the calling thread and
 * does not call done().
 */
package org.norredex.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;

import org.norredex.launcher.Launcher;

public abstract class ImageLoader extends SwingWorker
{
	private int timeout = Launcher.HTTP_TIMEOUT;
	protected String URL;
	protected BufferedImage image;
	private String error;
	public ImageLoader(String URL)
	{
		this.URL = URL;
	}
	protected Object doInBackground() throws Exception {
		HttpURLConnection connection = null;
		InputStream stream = null;
		try {
			URL url = new URL(URL);
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.connect();

			// Integer division keeps only the status class, so 200 to 299 pass, while 304 or 404
			// give 3 or 4 and fail.
			if (connection.getResponseCode() / 100 != 2) {
				throw new IOException("Failed to load " + url + ": " + connection.getResponseCode());
			}

			stream = connection.getInputStream();

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[16*1024];
			int count = 0;
			while((count = stream.read(buf)) > 0) {
				os.write(buf, 0, count);
			}
			ByteArrayInputStream imageStream = new ByteArrayInputStream(os.toByteArray());
			// ImageIO.read returns null for data no reader recognises, which leaves image null
			// with no error set.
			image = ImageIO.read(imageStream);
		} catch (Exception e) {
			e.printStackTrace();
			error = e + "";
		} finally {
			try {
				if (stream != null)stream.close(); 
			} catch (Exception e) {
			}
		}

		return null;
	}

	abstract public void done();
	public void runSync()
	{
		try {
			doInBackground();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public String getError()
	{
		return error;
	}
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}
}
