package org.norredex.util;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

public class DesktopUtils
{
	/**
	 * Opens a file, folder or web address with the system's default program.
	 * Runs in its own thread, so AWT does not block the JavaFX thread.
	 */
	public static void open(final URI uri)
	{
		// File URIs use OPEN and others use BROWSE. If neither applies or one throws, xdg-open is
		// tried instead.
		Thread thread = new Thread(() -> {
			try
			{
				if ( Desktop.isDesktopSupported() )
				{
					if ( "file".equals(uri.getScheme()) && Desktop.getDesktop().isSupported(Desktop.Action.OPEN) )
					{
						Desktop.getDesktop().open(new File(uri));
						return;
					}
					if ( Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) )
					{
						Desktop.getDesktop().browse(uri);
						return;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				new ProcessBuilder("xdg-open", uri.toString()).start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}, "DesktopUtils");
		// As a daemon thread, a pending open never keeps the JVM alive at exit.
		thread.setDaemon(true);
		thread.start();
	}
}
