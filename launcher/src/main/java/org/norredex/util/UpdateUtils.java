package org.norredex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * Helpers the launcher uses to check, unpack, hash and write its downloaded files.
 */
public class UpdateUtils
{
	/*
	 * Returns true if the file opens as a zip file
	 */
	public static boolean validateZipFileIntegrity(File file)
	{
		try (ZipFile zip = new ZipFile(file))
		{
			// A zip that opens but holds no entries also counts as invalid, so an empty archive is
			// never taken as a good download.
			return zip.entries().hasMoreElements();
		}
		catch (IOException e)
		{
			// Any read error, a missing file included, means invalid; no exception reaches the
			// caller.
			return false;
		}
	}

	/*
	 * Extracts the zip file into dir; existing files are replaced only when overwrite is set
	 */
	public static void extractZip(File dir, File zipFile, boolean overwrite) throws IOException
	{
		try (ZipFile zip = new ZipFile(zipFile))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				// Entry names may contain ".." or other path parts, so the target is checked
				// before anything is written.
				File writeTo = new File(dir, entry.getName());
				if (!isInside(dir, writeTo))
					throw new IOException("Zip entry " + entry.getName() + " of " + zipFile + " lies outside " + dir);
				if (entry.isDirectory())
				{
					// Directory entries are created even when they already exist; overwrite only
					// decides for files.
					writeTo.mkdirs();
					continue;
				}
				if (writeTo.exists() && !overwrite)
					continue;
				// An archive may list a file without an entry for its folder, so the parent
				// folders are made first.
				writeTo.getParentFile().mkdirs();
				try (InputStream is = zip.getInputStream(entry))
				{
					// REPLACE_EXISTING is needed because an existing file gets here only when
					// overwrite is set.
					Files.copy(is, writeTo.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/*
	 * Returns true if file lies inside dir, so that a zip entry cannot be written outside the folder it is extracted to
	 */
	public static boolean isInside(File dir, File file) throws IOException
	{
		// The separator keeps a sibling such as "dir2" from passing as inside "dir". The folder
		// itself never counts as inside itself.
		return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
	}

	/*
	 * Deletes a folder with everything in it, or a single file
	 */
	public static void purgeDir(File file)
	{
		FileUtils.deleteQuietly(file);
	}

	/*
	 * Returns the lowercase hex MD5 of the file, or null if it cannot be read
	 */
	public static String getFileMD5(File file)
	{
		try (InputStream is = Files.newInputStream(file.toPath()))
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[16384];
			int count;
			while ((count = is.read(buffer)) != -1)
				md.update(buffer, 0, count);
			return HexFormat.of().formatHex(md.digest());
		}
		catch (Exception e)
		{
			// Callers get null rather than an exception, so a comparison with an expected hash
			// must allow for null.
			return null;
		}
	}

	public static void writeTextFile(File file, String text) throws IOException
	{
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
	}
}
