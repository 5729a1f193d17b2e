/*
 * Sends one POST request with a UTF-8 body and returns the status code and body text in an
 * HTTPReply. The same timeout, in milliseconds, applies to connecting and to each read. For codes
 * of 400 or more the body is read from the error stream, and the result is an empty string when
 * that stream is null.
 */
package org.norredex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class HTTPPost
{
	public static HTTPReply executePost(String targetURL, String body, String contentType, int timeout) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(targetURL).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", contentType);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setUseCaches(false);
		connection.setDoOutput(true);

		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}

		HTTPReply reply = new HTTPReply();
		reply.code = connection.getResponseCode();
		// error replies carry their JSON in the error stream
		InputStream in = reply.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
		// getErrorStream can return null when the reply carries no body, so result is set to an
		// empty string rather than left null.
		if (in == null)
		{
			reply.result = "";
		}
		else
		{
			try (InputStream is = in)
			{
				reply.result = IOUtils.toString(is, StandardCharsets.UTF_8);
			}
		}
		return reply;
	}
}
